/*
 * Builds the admin panel around AdminPanelContent plus two follow-up dialogs that share its state
 * holders. The holders are remembered here and handed down. Rows such as AdminUserRow only write
 * editingUser or pendingDeleteUserId, and the code after the panel reacts by showing the edit or
 * the delete dialog. Those two dialogs are the only places that call onUpdateUser and
 * onDeleteUser. The create-user and invite callbacks are only passed on to AdminPanelContent.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiAdminUser

/**
 * The admin panel as a full-width dialog around AdminPanelContent. It owns the panel's hoisted
 * form and tab state (kept while the dialog stays open) and shows the edit-user dialog while
 * editingUser is set and the delete confirmation while pendingDeleteUserId is set.
 */
@Composable
internal fun AdminPanelDialog(
    state: ChatUiState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onCreateUser: (String, String, Boolean) -> Unit,
    onUpdateUser: (Long, String, String, Boolean) -> Unit,
    onDeleteUser: (Long) -> Unit,
    onCreateInvite: (String) -> Unit,
    onRevokeInvite: (Long) -> Unit
) {
    // The tab and invite-code holders come from the initialisers adminPanelActiveTabInit and
    // adminPanelInviteCodeInit. With no keys, remember keeps every holder here until this
    // composable leaves composition, so a panel shown again after that starts from fresh values.
    val activeTab = remember(calculation = adminPanelActiveTabInit)
    val createUsername = remember { mutableStateOf("") }
    val createPassword = remember { mutableStateOf("") }
    // The create-user fields are kept here rather than in the form, so they outlive recomposition
    // or removal of the form inside AdminPanelContent.
    val createIsAdmin = remember { mutableStateOf(false) }
    // null means no edit dialog. The row stores the whole ApiAdminUser, so the dialog works from
    // that object even if state.adminUsers changes meanwhile.
    val editingUser = remember { mutableStateOf<ApiAdminUser?>(null) }
    // Only the id is stored for deletion; the name shown in the confirmation is looked up again
    // from state.adminUsers.
    val pendingDeleteUserId = remember { mutableStateOf<Long?>(null) }
    val createInviteCode = remember(calculation = adminPanelInviteCodeInit)

    // usePlatformDefaultWidth = false drops the platform's narrow dialog width, so the
    // fillMaxWidth Card can span the screen minus its 12 dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            // Scrolls as a whole, so the fixed-height lists keep their size on short screens.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                AdminPanelContent(
                    state = state,
                    onRefresh = onRefresh,
                    onDismiss = onDismiss,
                    activeTab = activeTab,
                    createUsername = createUsername,
                    createPassword = createPassword,
                    createIsAdmin = createIsAdmin,
                    onCreateUser = onCreateUser,
                    editingUser = editingUser,
                    pendingDeleteUserId = pendingDeleteUserId,
                    createInviteCode = createInviteCode,
                    onCreateInvite = onCreateInvite,
                    onRevokeInvite = onRevokeInvite
                )
            }
        }
    }

    // Read once into a local so the null check smart-casts; the edit dialog exists exactly while
    // editingUser holds a user.
    val userToEdit = editingUser.value
    if (userToEdit != null) {
        // The form starts from the chosen user; the password starts blank (blank keeps the old one).
        val editUsername = remember(userToEdit) { mutableStateOf(userToEdit.username) }
        val editPassword = remember(userToEdit) { mutableStateOf("") }
        // isAdmin is numeric: 0 starts the toggle as user, and any other value, such as 1 or 2,
        // starts it as admin.
        val editIsAdmin = remember(userToEdit) { mutableStateOf(userToEdit.isAdmin != 0) }
        // Outside taps and Cancel use the same AdminPanelCloseEditAction(editingUser). Save's
        // AdminPanelSaveUserAction receives the edit holders themselves, along with userToEdit and
        // editingUser, not copies of their strings.
        AlertDialog(
            onDismissRequest = AdminPanelCloseEditAction(editingUser),
            modifier = Modifier.testTag("admin_edit_user_dialog"),
            title = { Text(stringResource(R.string.admin_edit_user_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing changes only editUsername; the user in state is not touched until
                    // Save.
                    OutlinedTextField(
                        value = editUsername.value,
                        onValueChange = AdminPanelEditUsernameChanged(editUsername),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.label_username)) },
                        singleLine = true
                    )
                    // The text is masked on screen only; editPassword holds it in plain form for
                    // the save action.
                    OutlinedTextField(
                        value = editPassword.value,
                        onValueChange = AdminPanelEditPasswordChanged(editPassword),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.admin_new_password_optional)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label follows the pending toggle, not userToEdit's stored role.
                        Text(
                            text = stringResource(
                                if (editIsAdmin.value) R.string.admin_role_admin else R.string.admin_role_user
                            )
                        )
                        TextButton(
                            onClick = AdminPanelToggleEditIsAdmin(editIsAdmin),
                            content = { AdminPanelEditAdminLabel(editIsAdmin)(this, currentComposer, 0) }
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = AdminPanelSaveUserAction(
                        onUpdateUser, userToEdit, editUsername, editPassword, editIsAdmin, editingUser
                    )
                ) {
                    Text(stringResource(R.string.btn_save))
                }
            },
            dismissButton = {
                TextButton(onClick = AdminPanelCloseEditAction(editingUser)) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        )
    }

    // Same pattern as the edit dialog: the confirmation exists only while pendingDeleteUserId
    // holds an id.
    val deletingId = pendingDeleteUserId.value
    if (deletingId != null) {
        // If the id is no longer in state.adminUsers, for example after a refresh dropped that
        // user, firstOrNull gives null and orEmpty turns it into "". The text is then formatted
        // with an empty name instead of failing.
        val deletingName = state.adminUsers.firstOrNull { it.id == deletingId }?.username.orEmpty()
        // Dismissing and Cancel share AdminPanelCancelDeleteAction(pendingDeleteUserId). The
        // delete action gets the id captured in deletingId, not a later value of the holder.
        AlertDialog(
            onDismissRequest = AdminPanelCancelDeleteAction(pendingDeleteUserId),
            modifier = Modifier.testTag("admin_delete_user_dialog"),
            title = { Text(stringResource(R.string.admin_delete_user_title)) },
            text = { Text(stringResource(R.string.admin_delete_user_text, deletingName)) },
            confirmButton = {
                TextButton(onClick = AdminPanelDeleteUserAction(onDeleteUser, deletingId, pendingDeleteUserId)) {
                    Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = AdminPanelCancelDeleteAction(pendingDeleteUserId)) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        )
    }
}
