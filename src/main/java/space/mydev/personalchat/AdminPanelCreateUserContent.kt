package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Create-user form. The three fields are hoisted MutableState owned by the caller, so their values
 * survive recomposition; the create button clears them after handing them on. Nothing here trims
 * or checks for empty input.
 */
@Composable
internal fun ColumnScope.AdminPanelCreateUserContent(
    createUsername: MutableState<String>,
    createPassword: MutableState<String>,
    createIsAdmin: MutableState<Boolean>,
    onCreateUser: (String, String, Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.admin_create_user),
            fontWeight = FontWeight.SemiBold
        )
        // singleLine keeps Enter from adding a newline to the username.
        OutlinedTextField(
            value = createUsername.value,
            onValueChange = AdminPanelCreateUsernameChanged(createUsername),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.label_username)) },
            singleLine = true
        )
        // PasswordVisualTransformation masks only what is displayed. The stored state keeps the
        // plain text.
        OutlinedTextField(
            value = createPassword.value,
            onValueChange = AdminPanelCreatePasswordChanged(createPassword),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.label_password)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Role of the new user, with a button that toggles it
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(
                    if (createIsAdmin.value) R.string.admin_role_admin else R.string.admin_role_user
                )
            )
            // The button label names the opposite role, the one a click switches to, while the
            // text on the left shows the current role.
            TextButton(
                onClick = AdminPanelToggleCreateIsAdmin(createIsAdmin),
                content = { AdminPanelCreateAdminLabel(createIsAdmin)(this, currentComposer, 0) }
            )
        }
        // Passes the raw current values, so an empty username or password is handed to
        // onCreateUser as is. The fields are reset after the call.
        Button(
            onClick = AdminPanelCreateUserAction(onCreateUser, createUsername, createPassword, createIsAdmin),
            content = { Text(stringResource(R.string.btn_create)) }
        )
    }
}
