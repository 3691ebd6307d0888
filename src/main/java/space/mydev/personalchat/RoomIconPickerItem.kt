/*
 * Renders one tappable cell of a lazy icon picker. It takes the option at the given index, colours
 * it primaryContainer when the option's key equals selectedKey and surfaceVariant otherwise, and
 * on click hands onSelect and the option to RoomIconSelectAction.
 */
package space.mydev.personalchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RoomIconPickerItem(
    private val items: List<RoomIconOption>,
    private val selectedKey: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val option = items[index]
        Surface(
            modifier = Modifier.clickable(onClick = RoomIconSelectAction(onSelect, option)),
            shape = RoundedCornerShape(12.dp),
            color = if (option.key == selectedKey) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ) {
            RoomIconPickerContent(option = option)
        }
    }
}
