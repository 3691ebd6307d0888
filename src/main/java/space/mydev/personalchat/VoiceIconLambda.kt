/*
 * Draws the single glyph for a voice clip's state: an hourglass while loading, a square while
 * playing, and a play triangle otherwise, all tinted with the given colour.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VoiceIconLambda(
    private val isVoiceLoading: Boolean,
    private val isVoicePlaying: Boolean,
    private val voiceIconColor: Color
) {
    @Composable
    operator fun invoke() {
        // Loading is checked first, so a clip flagged as both loading and playing shows the
        // hourglass.
        val icon = when {
            isVoiceLoading -> "⏳"
            isVoicePlaying -> "■"
            else -> "▶"
        }
        Text(
            text = icon,
            color = voiceIconColor,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
        )
    }
}
