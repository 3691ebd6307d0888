/*
 * Icon-change handler that writes each new value straight into the rename icon draft state.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomsScreenRenameIconChange(
    private val renameIconDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        renameIconDraft.value = text
    }
}
