/*
 * Draws one user entry whose buttons only record intent. Edit stores the user in editingUser and
 * Delete stores its id in pendingDeleteUserId; both holders are owned by AdminPanelDialog, which
 * then shows the matching dialog.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiAdminUser

/**
 * One user in the admin list: name, short role label, and the edit / delete buttons, which only
 * fill the shared editingUser / pendingDeleteUserId holders (the dialogs act on them).
 * The row is tagged "admin_user_<username>" so its buttons can be told apart from other rows'.
 */
@Composable
internal fun AdminUserRow(
    user: ApiAdminUser,
    state: ChatUiState,
    editingUser: MutableState<ApiAdminUser?>,
    pendingDeleteUserId: MutableState<Long?>
) {
    // The tag includes the username, so two users with the same name would share one tag.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("admin_user_${user.username}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name column the leftover width, so both buttons keep their
            // natural size on the right.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = user.username, fontWeight = FontWeight.SemiBold)
                // Any nonzero isAdmin shows the short admin label; 0 shows the short user label.
                Text(
                    text = stringResource(
                        if (user.isAdmin != 0) R.string.admin_role_admin_short else R.string.admin_role_user_short
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Opening the editor only sets editingUser; the update itself happens from the edit
            // dialog's Save.
            TextButton(onClick = SetEditingUserAction(user, editingUser)) {
                Text(stringResource(R.string.btn_edit))
            }
            // Deleting takes two steps: this only sets pendingDeleteUserId, and onDeleteUser runs
            // from the confirmation dialog.
            TextButton(onClick = DeleteUserAction(user, pendingDeleteUserId)) {
                Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
