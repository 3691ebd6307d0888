/*
 * Writes each typed registration username into the MutableState that RegisterSubmit later reads.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RegisterUsernameChange(private val regUsername: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        regUsername.value = text
    }
}
