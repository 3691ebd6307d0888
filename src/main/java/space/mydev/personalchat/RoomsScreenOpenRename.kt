/*
 * Moves the captured room from the actions state into the rename state. Both drafts are filled
 * from the room, the rename state gets the room, and the actions state is cleared.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenOpenRename(
    private val roomForActions: ApiRoom,
    private val renameDraft: MutableState<String>,
    private val renameIconDraft: MutableState<String>,
    private val renameDialogRoom: MutableState<ApiRoom?>,
    private val actionsRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        renameDraft.value = roomForActions.roomName
        // A null or blank icon falls back to "chat", so null and "  " both become "chat".
        renameIconDraft.value = (roomForActions.roomIcon ?: "").ifBlank { "chat" }
        renameDialogRoom.value = roomForActions
        actionsRoom.value = null
    }
}
