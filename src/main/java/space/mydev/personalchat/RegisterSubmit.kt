/*
 * When invoked, reads the username, password and invite states and passes them to onRegister in
 * that order, so the latest typed values are sent.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RegisterSubmit(
    private val onRegister: Function3<String, String, String, Unit>,
    private val regUsername: MutableState<String>,
    private val regPassword: MutableState<String>,
    private val regInvite: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        onRegister(regUsername.value, regPassword.value, regInvite.value)
    }
}
