/*
 * Builds the admin invites section of a lazy list from ChatUiState. Each invite becomes one
 * full-width card keyed by AdminInviteKey. The card gets a derived status, its localized label and
 * the revoke callback. Because the class implements (LazyListScope) -> Unit, an instance can be
 * passed wherever lazy list content is expected.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import space.mydev.personalchat.chat.ChatUiState

/** LazyColumn items for admin invites. */
internal class AdminInvitesLazyContent(
    private val state: ChatUiState,
    private val onRevokeInvite: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so the key lambda and the item content index into the same list.
        val invites = state.adminInvites
        lazyListScope.items(
            invites.size,
            key = { idx -> AdminInviteKey(invites[idx]) },
        ) { idx ->
            val code = invites[idx]
            // Both a null and a blank revokedAt count as not revoked.
            val revoked = !code.revokedAt.isNullOrBlank()
            // Revocation takes precedence: an invite with both revokedAt and usedBy set is shown
            // as revoked, not used.
            val used = !revoked && code.usedBy != null
            val status =
                when {
                    revoked -> "revoked"
                    used -> "used"
                    else -> "active"
                }
            // Any status other than revoked or used gets the active label.
            val statusLabel =
                when (status) {
                    "revoked" -> stringResource(R.string.status_revoked)
                    "used" -> stringResource(R.string.status_used)
                    else -> stringResource(R.string.status_active)
                }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
            ) {
                // The raw status string is passed alongside the localized label, so callers can
                // branch on it without depending on translations.
                AdminInviteCardContent(status, onRevokeInvite, code, statusLabel)
            }
        }
    }
}
