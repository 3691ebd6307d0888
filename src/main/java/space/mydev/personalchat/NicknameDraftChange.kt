/*
 * Writes each edited text into the shared nickname draft, which the confirm and dismiss actions
 * read.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class NicknameDraftChange(
    private val nicknameDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        nicknameDraft.value = text
    }
}
