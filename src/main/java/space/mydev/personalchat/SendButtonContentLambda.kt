/*
 * Supplies the send button's content: a 16dp progress spinner while a text message is sending,
 * otherwise a single fixed glyph.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendButtonContentLambda(
    private val sendingText: Boolean,
) {

    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // sendingText is fixed when the instance is built, so the content only switches when a new
        // instance is created with the other value.
        if (sendingText) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                "\u27a4"
            )
        }
    }
}
