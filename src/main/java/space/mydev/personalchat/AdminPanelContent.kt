/*
 * Lays out the admin panel as a header with refresh and close actions, a tab row, an optional
 * status line, and then either a user section or an invite section. Each section pairs a form card
 * with a list whose height is fixed. Every editable value arrives as a MutableState owned by the
 * caller, and every action is a callback, so this composable keeps no state of its own. Loading,
 * notice, error and the user list are read from ChatUiState, and the invite list is built from
 * that same state.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiAdminUser

/**
 * Reading activeTab.value below subscribes this composable to that state, so changing the tab
 * recomposes it and swaps the section shown.
 */
@Composable
internal fun AdminPanelContent(
    state: ChatUiState,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    activeTab: MutableState<String>,
    createUsername: MutableState<String>,
    createPassword: MutableState<String>,
    createIsAdmin: MutableState<Boolean>,
    onCreateUser: (String, String, Boolean) -> Unit,
    editingUser: MutableState<ApiAdminUser?>,
    pendingDeleteUserId: MutableState<Long?>,
    createInviteCode: MutableState<String>,
    onCreateInvite: (String) -> Unit,
    onRevokeInvite: (Long) -> Unit
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // SpaceBetween pushes the title to the start edge and the refresh and close buttons to the
        // end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.admin_panel_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onRefresh) { Text(stringResource(R.string.lobby_refresh)) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_close)) }
            }
        }

        // Табы
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tab's click handler is obtained by a call given the shared activeTab, which is
            // the same state object the branch further down reads.
            Button(onClick = AdminPanelUsersTabSelected(activeTab)) {
                Text(stringResource(R.string.admin_tab_users))
            }
            Button(onClick = AdminPanelInvitesTabSelected(activeTab)) {
                Text(stringResource(R.string.admin_tab_invites))
            }
            // The spinner shows beside the tabs only while adminLoading is true, and the tab
            // buttons stay enabled during that time.
            if (state.adminLoading) {
                CircularProgressIndicator(modifier = Modifier.height(24.dp))
            }
        }

        // The admin status: the last notice, in error colours when it reports a failure.
        if (state.notice.isNotBlank()) {
            Text(
                text = state.notice,
                color = if (state.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            )
        }

        // Only an exact match on "users" selects the user section. Any other value, such as
        // "invites" or an unexpected string, falls through to the invite branch.
        if (activeTab.value == "users") {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                AdminPanelCreateUserContent(createUsername, createPassword, createIsAdmin, onCreateUser)
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(320.dp), // Фиксированная высота списка пользователей
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying rows by AdminUserIdSelector lets each row keep its identity when the list
                // changes. Keys must be unique, because a repeated key makes LazyColumn throw.
                // Each row gets the whole state plus the editing and pending-delete holders.
                items(state.adminUsers, key = AdminUserIdSelector) { user ->
                    AdminUserRow(user, state, editingUser, pendingDeleteUserId)
                }
            }
        } else {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                AdminInviteForm(createInviteCode, onCreateInvite)
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(320.dp), // Фиксированная высота для списка приглашений
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The call returns a function, which is then applied to this LazyListScope
                // receiver, so the invite items are added directly into this list.
                AdminInvitesLazyContent(state, onRevokeInvite)(this)
            }
        }
    }
}
