/*
 * Writes each typed invite text into the MutableState that RegisterSubmit later reads.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RegisterInviteChange(private val regInvite: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        regInvite.value = text
    }
}
