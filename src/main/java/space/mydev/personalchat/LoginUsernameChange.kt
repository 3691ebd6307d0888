/*
 * Writes each typed login username into the MutableState that LoginSubmit later reads.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class LoginUsernameChange(private val loginUsername: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        loginUsername.value = text
    }
}
