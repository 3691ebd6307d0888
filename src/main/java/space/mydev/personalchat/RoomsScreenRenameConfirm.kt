/*
 * Confirms a rename by sending the captured room's id, the current name draft and the current icon
 * draft to the rename callback. It then clears the rename state.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenRenameConfirm(
    private val onRenameRoom: (Long, String, String) -> Unit,
    private val roomForRename: ApiRoom,
    private val renameDraft: MutableState<String>,
    private val renameIconDraft: MutableState<String>,
    private val renameDialogRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        onRenameRoom(
            roomForRename.id,
            renameDraft.value,
            renameIconDraft.value,
        )
        // This runs only after the callback has read both drafts' values.
        renameDialogRoom.value = null
    }
}
