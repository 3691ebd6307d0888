/*
 * When invoked, reads the current username and password states and hands them to onLogin, username
 * first.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class LoginSubmit(
    private val onLogin: Function2<String, String, Unit>,
    private val loginUsername: MutableState<String>,
    private val loginPassword: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        onLogin(loginUsername.value, loginPassword.value)
    }
}
