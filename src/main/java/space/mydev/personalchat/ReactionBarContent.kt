package space.mydev.personalchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReactionBarContent(
    private val reactionOptions: List<String>,
    private val canToggleReactionExpansion: Boolean,
    private val onToggleReactionExpansion: () -> Unit,
    private val onReactionClick: (String) -> Unit,
    private val isReactionExpansionOpen: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            reactionOptions.forEach { reaction ->
                Surface(
                    modifier = Modifier.clickable { onReactionClick(reaction) },
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                ) {
                    ReactionChipLabel(reaction)
                }
            }
            if (canToggleReactionExpansion) {
                Surface(
                    modifier = Modifier.clickable(onClick = onToggleReactionExpansion),
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                ) {
                    ReactionExpandLabel(isReactionExpansionOpen)
                }
            }
        }
    }
}
