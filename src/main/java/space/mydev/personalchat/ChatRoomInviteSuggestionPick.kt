/*
 * Callable run when an invite suggestion is picked. It fills the query with the suggestion's
 * username and reloads suggestions for an empty query, without closing the dialog.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiInviteSuggestion

internal class ChatRoomInviteSuggestionPick(
    private val suggestion: ApiInviteSuggestion,
    private val onLoadInviteSuggestions: (String) -> Unit,
    private val inviteQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inviteQuery.value = suggestion.username
        onLoadInviteSuggestions("")
    }
}
