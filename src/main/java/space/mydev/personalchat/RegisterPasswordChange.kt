/*
 * Writes each typed registration password into the MutableState that RegisterSubmit later reads.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RegisterPasswordChange(private val regPassword: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        regPassword.value = text
    }
}
