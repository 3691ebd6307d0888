/*
 * Composable that draws one invite suggestion's button text as a single line, ellipsized when it
 * does not fit.
 */
package space.mydev.personalchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class InviteSuggestionButtonLabel(
    private val suggestion: space.mydev.personalchat.network.ApiInviteSuggestion,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        Text(
            text = if (suggestion.displayName != suggestion.username) {
                "${suggestion.displayName} (@${suggestion.username})"
            } else {
                "@${suggestion.username}"
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
