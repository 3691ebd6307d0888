/*
 * Renders the body of a voice-message bubble as one row. The row holds a round badge with the
 * play-state icon, a column with a state label and, when known, the clip length, and a note glyph
 * while playing. The loading and playing flags drive both the badge and the label, and loading is
 * checked first in each.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.network.ApiMessage

internal class BubbleContentLambda(
    private val voiceIconBg: Color,
    private val isVoicePlaying: Boolean,
    private val isVoiceLoading: Boolean,
    private val voiceIconColor: Color,
    private val msg: ApiMessage
) {
    @Composable
    operator fun invoke() {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge icon gets the same two flags, so its glyph always agrees with the
                // label chosen below.
                val voiceIcon = VoiceIconLambda(isVoiceLoading, isVoicePlaying, voiceIconColor)
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = voiceIconBg,
                    content = { voiceIcon() }
                )

                // Weight 1 gives this column all the width left after the badge and glyph, pushing
                // the glyph to the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Loading wins over playing: with both flags true, the label reads as loading.
                    val label = when {
                        isVoiceLoading -> stringResource(R.string.voice_loading)
                        isVoicePlaying -> stringResource(R.string.voice_stop)
                        else -> stringResource(R.string.voice_play)
                    }
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Null durations are skipped, and negative ones are clamped to 0 and then
                    // dropped, so -5 or 0 shows no duration line.
                    msg.voiceDurationMs?.coerceAtLeast(0L)?.takeIf { it > 0L }?.let { durationMs ->
                        Text(
                            text = stringResource(R.string.voice_duration, formatDuration(durationMs)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The note glyph depends only on playing, so it still appears when loading is also
                // set.
                if (isVoicePlaying) {
                    Text(
                        text = "♪",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
    }
}
