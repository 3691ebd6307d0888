package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.network.ApiInviteCode

/**
 * Body of one invite card: the code, its status, and a revoke button for active invites only.
 * status is the raw status ("active" / "used" / "revoked"); statusLabel is its localized text.
 * Tagged "admin_invite_<code>" so its texts and button can be found per invite.
 */
@Composable
internal fun AdminInviteCardContent(
    status: String,
    onRevokeInvite: (Long) -> Unit,
    code: ApiInviteCode,
    statusLabel: String
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp).testTag("admin_invite_${code.code}"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts all the space left by the button, so a long code wraps
        // instead of pushing the revoke button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = code.code, fontWeight = FontWeight.SemiBold)
            Text(
                text = stringResource(R.string.admin_status, statusLabel),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Compares the raw status, not statusLabel, so translations never change which invites can
        // be revoked; the match is exact and case-sensitive.
        if (status == "active") {
            // Revoke is by numeric id, not by the code text.
            TextButton(onClick = { onRevokeInvite(code.id) }) {
                Text(stringResource(R.string.btn_revoke), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
