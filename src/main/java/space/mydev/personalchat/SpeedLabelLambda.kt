/*
 * Shows the given playback-speed text as a padded, semibold label in the secondary-container
 * content colour, with no state or input handling of its own.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SpeedLabelLambda(
    private val speedLabel: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = speedLabel,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
