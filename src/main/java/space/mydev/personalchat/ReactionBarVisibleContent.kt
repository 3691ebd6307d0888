package space.mydev.personalchat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReactionBarVisibleContent(
    private val reactionOptions: List<String>,
    private val canToggleReactionExpansion: Boolean,
    private val onToggleReactionExpansion: () -> Unit,
    private val onReactionClick: (String) -> Unit,
    private val isReactionExpansionOpen: Boolean,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f)
        ) {
            ReactionBarContent(
                reactionOptions = reactionOptions,
                canToggleReactionExpansion = canToggleReactionExpansion,
                onToggleReactionExpansion = onToggleReactionExpansion,
                onReactionClick = onReactionClick,
                isReactionExpansionOpen = isReactionExpansionOpen
            ).invoke()
        }
    }
}
