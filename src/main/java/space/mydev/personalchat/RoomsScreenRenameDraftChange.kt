/*
 * Text-change handler that writes each new value straight into the rename draft state.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomsScreenRenameDraftChange(
    private val renameDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        renameDraft.value = text
    }
}
