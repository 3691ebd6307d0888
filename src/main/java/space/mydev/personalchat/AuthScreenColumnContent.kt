/*
 * Renders the body of the auth screen. It shows a two-tab switcher that flips a shared boolean
 * mode, an optional status banner drawn from AuthUiState, and an animated swap between the login
 * and register forms. Every field's text and the mode itself live in MutableState holders supplied
 * by the caller, so this class only reads and writes them. The two tab background colors arrive as
 * State and are read during composition, so a change to either recomposes the matching tab.
 */
package space.mydev.personalchat

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.auth.AuthUiState

/**
 * Keeps no state of its own. Typed text and the selected tab survive recomposition only as long as
 * the caller passes the same holder instances each time.
 */
internal class AuthScreenColumnContent(
    private val state: AuthUiState,
    private val isRegisterMode: MutableState<Boolean>,
    private val switcherLoginBg: State<Color>,
    private val switcherRegBg: State<Color>,
    private val loginUsername: MutableState<String>,
    private val loginPassword: MutableState<String>,
    private val onLogin: (String, String) -> Unit,
    private val regUsername: MutableState<String>,
    private val regPassword: MutableState<String>,
    private val regInvite: MutableState<String>,
    private val onRegister: (String, String, String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Both tabs use weight 1f, so they split the row width equally after the 8dp
                    // gap is taken out.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(onClick = loginTabOnClick@{
                                    // Clicking the tab that is already selected returns early, so
                                    // the mode is not rewritten and AnimatedContent starts no
                                    // transition.
                                    if (!isRegisterMode.value) return@loginTabOnClick
                                    isRegisterMode.value = false
                                }),
                            shape = RoundedCornerShape(12.dp),
                            color = switcherLoginBg.value,
                        ) {
                            LoginTabContent(isRegisterMode)
                        }
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(onClick = registerTabOnClick@{
                                    // Mirrors the login tab: the mode only flips when the form is
                                    // currently in login mode.
                                    if (isRegisterMode.value) return@registerTabOnClick
                                    isRegisterMode.value = true
                                }),
                            shape = RoundedCornerShape(12.dp),
                            color = switcherRegBg.value,
                        ) {
                            RegisterTabContent(isRegisterMode)
                        }
                    }

                    // A message that is empty or only whitespace hides the banner. Otherwise the
                    // error flag picks errorContainer, and a non-error message gets
                    // primaryContainer.
                    if (state.message.isNotBlank()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = if (state.error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            AuthMessageText(state)
                        }
                    }

                    // Keyed on the boolean mode; flipping it runs AuthScreenContentTransform between
                    // the two forms. The lambda's registerMode must be used instead of
                    // isRegisterMode so the outgoing form keeps its own content while animating
                    // out.
                    AnimatedContent(
                        targetState = isRegisterMode.value,
                        transitionSpec = AuthScreenContentTransform,
                        label = "auth-mode",
                    ) { registerMode ->
                        AuthModeContent(
                            registerMode = registerMode,
                            loginUsername = loginUsername,
                            loginPassword = loginPassword,
                            state = state,
                            onLogin = onLogin,
                            regUsername = regUsername,
                            regPassword = regPassword,
                            regInvite = regInvite,
                            onRegister = onRegister,
                        )
                    }
                }
    }
}
