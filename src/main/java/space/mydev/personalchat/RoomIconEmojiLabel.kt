package space.mydev.personalchat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RoomIconEmojiLabel(
    private val option: RoomIconOption,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = option.emoji,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
