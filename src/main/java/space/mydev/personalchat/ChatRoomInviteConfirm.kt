/*
 * Callable for the invite dialog's confirm action. It sends the typed query as the user to invite,
 * then closes the dialog, empties the query and reloads suggestions for an empty query.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class ChatRoomInviteConfirm(
    private val onInviteRoomUser: (String) -> Unit,
    private val onLoadInviteSuggestions: (String) -> Unit,
    private val inviteQuery: MutableState<String>,
    private val inviteDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The query value is read here, before it is cleared below.
        onInviteRoomUser(inviteQuery.value)
        inviteDialogOpen.value = false
        inviteQuery.value = ""
        onLoadInviteSuggestions("")
    }
}
