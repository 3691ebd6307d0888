/*
 * Callable that returns the list indices of the items currently laid out as visible in listState.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListState

internal class ChatRoomVisibleIndices(
    private val listState: LazyListState,
) : () -> List<Int> {
    override fun invoke(): List<Int> = listState.layoutInfo.visibleItemsInfo.map { it.index }
}
