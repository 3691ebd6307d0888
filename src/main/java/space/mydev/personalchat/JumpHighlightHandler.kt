/*
 * Scrolls the chat list to the message with a given id, then blinks that message's highlight by
 * toggling shared Compose state from a coroutine.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.mydev.personalchat.chat.ChatUiState

internal class JumpHighlightHandler(
    private val state: ChatUiState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val jumpHighlightMessageId: MutableState<Long?>,
    private val jumpHighlightOn: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        val idx = state.messages.indexOfFirst { m -> m.id == messageId }
        // Ids not in the current messages are ignored, so nothing scrolls or blinks.
        if (idx >= 0) {
            scope.launch {
                listState.animateScrollToItem(idx)
                // The id is set only after the scroll finishes, so the blinking starts once the
                // item is in view.
                jumpHighlightMessageId.value = messageId
                // Моргание фона ~0.85 с
                repeat(6) {
                    jumpHighlightOn.value = !jumpHighlightOn.value
                    delay(140)
                }
                // Both values are reset at the end, whatever the flag held before, which clears
                // the highlight.
                jumpHighlightOn.value = false
                jumpHighlightMessageId.value = null
            }
        }
    }
}
