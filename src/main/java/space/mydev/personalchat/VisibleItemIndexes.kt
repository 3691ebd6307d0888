/*
 * Returns the indexes of list items currently laid out, read fresh from the LazyListState layout
 * info on every call.
 */
package space.mydev.personalchat

import androidx.compose.foundation.lazy.LazyListState

internal class VisibleItemIndexes(
    private val listState: LazyListState,
) : () -> List<Int> {
    override fun invoke(): List<Int> {
        return listState.layoutInfo.visibleItemsInfo.map { it.index }
    }
}
