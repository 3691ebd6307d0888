/*
 * Copies the current display name from the UI state into the nickname draft before raising the
 * dialog flag, so the dialog opens already holding that name.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.chat.ChatUiState

internal class RoomsScreenOpenNickname(
    private val state: ChatUiState,
    private val nicknameDraft: MutableState<String>,
    private val nicknameDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        nicknameDraft.value = state.currentDisplayName
        nicknameDialogOpen.value = true
    }
}
