/*
 * Callable that closes the invite dialog and reloads suggestions for an empty query, leaving the
 * typed query unchanged.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class ChatRoomInviteDismiss(
    private val onLoadInviteSuggestions: (String) -> Unit,
    private val inviteDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        inviteDialogOpen.value = false
        onLoadInviteSuggestions("")
    }
}
