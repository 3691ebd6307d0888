/*
 * Writes each typed login password into the MutableState that LoginSubmit later reads.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class LoginPasswordChange(private val loginPassword: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        loginPassword.value = text
    }
}
