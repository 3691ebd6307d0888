/*
 * Draws the chat state's invite suggestions as a column of text buttons, reading
 * state.inviteSuggestions on each composition, so the list follows whatever ChatUiState holds; any
 * query update or reload is left to each button's click handler.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import space.mydev.personalchat.chat.ChatUiState

/**
 * Renders up to six invite suggestions as full-width buttons; clicking one hands it to
 * ChatRoomInviteSuggestionPick along with the shared query state.
 */
internal class InviteSuggestionsColumn(
    private val state: ChatUiState,
    private val inviteQuery: androidx.compose.runtime.MutableState<String>,
    private val onLoadInviteSuggestions: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Zero horizontal and 4dp vertical padding; with no suggestions the column has no children
        // but still takes that padding.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first six suggestions are offered.
            state.inviteSuggestions.take(6).forEach { suggestion ->
                val onSuggestClick = remember(inviteQuery, suggestion, onLoadInviteSuggestions) {
                    // Remembered per loop position and keyed on query state, suggestion and
                    // loader, so a different suggestion at a position gets a new handler, while an
                    // unchanged one keeps its existing handler.
                    ChatRoomInviteSuggestionPick(suggestion, onLoadInviteSuggestions, inviteQuery)
                }
                TextButton(
                    onClick = onSuggestClick,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label gets the button's RowScope as this.
                    InviteSuggestionButtonLabel(suggestion)(this)
                }
            }
        }
    }
}
