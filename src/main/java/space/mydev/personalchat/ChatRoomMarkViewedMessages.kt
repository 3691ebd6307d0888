/*
 * Reports highlighted messages as viewed once they have stayed on screen. It keeps the visible
 * message ids that are in highlightedMessageIds, waits briefly, and rechecks the list's current
 * visible items. The ids that are still shown and still highlighted go to onMarkMessagesViewed.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay
import space.mydev.personalchat.chat.ChatUiState

internal suspend fun chatRoomMarkViewedMessages(
    visibleMessageIndices: List<Int>,
    state: ChatUiState,
    listState: LazyListState,
    onMarkMessagesViewed: (Set<Long>) -> Unit,
) {
    if (visibleMessageIndices.isEmpty()) return
    val targetIds = visibleMessageIndices.mapNotNull { state.messages.getOrNull(it)?.id }
        .toSet()
        .intersect(state.highlightedMessageIds)
    if (targetIds.isEmpty()) return
    // Only mark messages that are still on screen after a short pause.
    delay(420)
    // Visibility is read again after the delay, so messages scrolled away during the pause are
    // dropped. For example, targets {5, 6} with only 6 still visible marks {6}.
    val stillVisibleIds = listState.layoutInfo.visibleItemsInfo
        .mapNotNull { item -> state.messages.getOrNull(item.index)?.id }
        .toSet()
    val toMark = targetIds.intersect(stillVisibleIds).intersect(state.highlightedMessageIds)
    if (toMark.isNotEmpty()) {
        onMarkMessagesViewed(toMark)
    }
}
