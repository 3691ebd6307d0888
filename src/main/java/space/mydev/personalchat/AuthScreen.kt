/*
 * Renders the sign-in and registration UI from an AuthUiState and reports submits through onLogin
 * and onRegister. AuthScreen remembers the tab flag and all five text holders, derives two
 * animated tab colours from the flag, and bundles everything into one AuthScreenColumnContent
 * whose Content() draws the card. AuthModeContent then composes either the login fields or the
 * register fields. The tab labels and the message text read the same flag and state. The submit
 * handlers receive the text holders themselves rather than copied strings.
 */
package space.mydev.personalchat

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.auth.AuthUiState

/**
 * Sign-in / register screen: title, subtitle, server status line and the auth card. The field
 * states live here, so typed text survives tab switches and new AuthUiState values.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
) {
    // true means the register form; both animated tab colours below are derived from this one
    // flag.
    val isRegisterMode = remember(calculation = AuthScreenIsRegisterMode)
    // Login and register keep separate holders, so text typed in one form is neither copied into
    // nor lost from the other.
    val loginUsername = remember(calculation = AuthScreenLoginUsername)
    val loginPassword = remember(calculation = AuthScreenLoginPassword)
    val regUsername = remember(calculation = AuthScreenRegUsername)
    val regPassword = remember(calculation = AuthScreenRegPassword)
    // The invite code exists only for registration; RegisterSubmit receives it last, after
    // username and password.
    val regInvite = remember(calculation = AuthScreenRegInvite)
    // The active tab gets primaryContainer, the other surfaceVariant; the colour animates on switch.
    val switcherLoginBg = animateColorAsState(
        targetValue = if (isRegisterMode.value) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer,
        label = "auth-tab-login",
    )
    // Both animations are handed to AuthScreenColumnContent as State objects rather than read
    // here.
    val switcherRegBg = animateColorAsState(
        targetValue = if (isRegisterMode.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        label = "auth-tab-register",
    )

    // Centred while it fits; scrolls when the register form is taller than the screen.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Scroll comes before padding, so the 24 dp padding is part of the scrolled content and
        // moves with it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
            )
            // onSurfaceVariant mutes the subtitle against the title above it.
            Text(
                text = stringResource(R.string.auth_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // null until the first ping has answered.
            Text(
                text = when (state.serverOnline) {
                    // when over the nullable Boolean covers null, true and false, so no else
                    // branch is needed.
                    null -> stringResource(R.string.server_checking)
                    true -> stringResource(R.string.server_online)
                    false -> stringResource(R.string.server_offline)
                },
                style = MaterialTheme.typography.bodySmall,
                color = when (state.serverOnline) {
                    // The colours pair with the texts above: neutral while checking, primary when
                    // online, error when offline.
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                    true -> MaterialTheme.colorScheme.primary
                    false -> MaterialTheme.colorScheme.error
                },
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp),
            ) {
                // Every holder, both colours and both callbacks go into one
                // AuthScreenColumnContent, and Content() is called with it as receiver inside the
                // card.
                with(
                    AuthScreenColumnContent(
                        state = state,
                        isRegisterMode = isRegisterMode,
                        switcherLoginBg = switcherLoginBg,
                        switcherRegBg = switcherRegBg,
                        loginUsername = loginUsername,
                        loginPassword = loginPassword,
                        onLogin = onLogin,
                        regUsername = regUsername,
                        regPassword = regPassword,
                        regInvite = regInvite,
                        onRegister = onRegister,
                    )
                ) {
                    Content()
                }
            }
        }
    }
}

/**
 * Label of the sign-in tab; bold while the login form is shown.
 */
@Composable
internal fun LoginTabContent(isRegisterMode: MutableState<Boolean>) {
    // LoginTabContent and RegisterTabContent read the same flag with opposite results. For
    // example, false makes this label SemiBold in onPrimaryContainer and the register label Normal
    // in onSurfaceVariant. These are the content colours for the primaryContainer and
    // surfaceVariant targets AuthScreen picks for each tab.
    Text(
        text = stringResource(R.string.auth_tab_sign_in),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
        fontWeight = if (isRegisterMode.value) FontWeight.Normal else FontWeight.SemiBold,
        color = if (isRegisterMode.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * Label of the register tab; bold while the register form is shown.
 */
@Composable
internal fun RegisterTabContent(isRegisterMode: MutableState<Boolean>) {
    // Mirror of LoginTabContent: true makes this label SemiBold in onPrimaryContainer.
    Text(
        text = stringResource(R.string.auth_tab_register),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
        fontWeight = if (isRegisterMode.value) FontWeight.SemiBold else FontWeight.Normal,
        color = if (isRegisterMode.value) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Text of the message banner; error colour when the message reports a failure.
 */
@Composable
internal fun AuthMessageText(state: AuthUiState) {
    // state.message is shown as given; only state.error decides between the error colour and
    // onPrimaryContainer.
    Text(
        text = state.message,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (state.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * The sign-in form, or the register form with its invite-code field, after registerMode.
 */
@Composable
internal fun AuthModeContent(
    registerMode: Boolean,
    loginUsername: MutableState<String>,
    loginPassword: MutableState<String>,
    state: AuthUiState,
    onLogin: (String, String) -> Unit,
    regUsername: MutableState<String>,
    regPassword: MutableState<String>,
    regInvite: MutableState<String>,
    onRegister: (String, String, String) -> Unit,
) {
    // registerMode arrives as a plain Boolean, so this composable is recomposed with a new value
    // rather than reading the tab state itself.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only one branch is composed. The hidden form's fields leave composition, but their text
        // stays in the MutableState holders passed in, so switching back shows it again.
        if (registerMode) {
            // Each field's onValueChange is a handler built around just its own holder.
            OutlinedTextField(
                value = regUsername.value,
                onValueChange = RegisterUsernameChange(regUsername),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_username)) },
                singleLine = true,
            )
            // PasswordVisualTransformation masks the text only on screen, while the holder keeps
            // it in plain form. KeyboardType.Password asks the keyboard for a password layout.
            OutlinedTextField(
                value = regPassword.value,
                onValueChange = RegisterPasswordChange(regPassword),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Only the register form has this field; sign-in has no invite input.
            OutlinedTextField(
                value = regInvite.value,
                onValueChange = RegisterInviteChange(regInvite),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_invite_code)) },
                singleLine = true,
            )
            // RegisterSubmit gets the three holders in username, password, invite order. The
            // button content comes from RegisterButtonContent(state), so it can change with the
            // auth state.
            Button(
                onClick = RegisterSubmit(onRegister, regUsername, regPassword, regInvite),
                modifier = Modifier.fillMaxWidth(),
                content = RegisterButtonContent(state).content,
            )
        } else {
            OutlinedTextField(
                value = loginUsername.value,
                onValueChange = LoginUsernameChange(loginUsername),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_username)) },
                singleLine = true,
            )
            // Same masking and password keyboard as the register password field.
            OutlinedTextField(
                value = loginPassword.value,
                onValueChange = LoginPasswordChange(loginPassword),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // LoginSubmit gets the two login holders, and, as with register, the button content is
            // built from state by LoginButtonContent.
            Button(
                onClick = LoginSubmit(onLogin, loginUsername, loginPassword),
                modifier = Modifier.fillMaxWidth(),
                content = LoginButtonContent(state).content,
            )
        }
    }
}
