/*
 * Callable for edits in the invite field. It stores the new text and requests suggestions for that
 * text on every change.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class ChatRoomInviteQueryChange(
    private val onLoadInviteSuggestions: (String) -> Unit,
    private val inviteQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        inviteQuery.value = text
        onLoadInviteSuggestions(text)
    }
}
