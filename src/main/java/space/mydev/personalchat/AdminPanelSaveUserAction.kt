/*
 * Saves an edited user. It sends the fixed user's id together with the current username, password
 * and admin values to the update callback, then ends editing.
 */
package space.mydev.personalchat

import space.mydev.personalchat.network.ApiAdminUser

internal class AdminPanelSaveUserAction(
    private val onUpdateUser: (Long, String, String, Boolean) -> Unit,
    private val userToEdit: ApiAdminUser,
    private val editUsername: androidx.compose.runtime.MutableState<String>,
    private val editPassword: androidx.compose.runtime.MutableState<String>,
    private val editIsAdmin: androidx.compose.runtime.MutableState<Boolean>,
    private val editingUser: androidx.compose.runtime.MutableState<ApiAdminUser?>
) : () -> Unit {
    override fun invoke() {
        onUpdateUser(
            userToEdit.id,
            editUsername.value,
            editPassword.value,
            editIsAdmin.value
        )
        // The edited user is cleared only after the callback has run, so the callback still gets
        // the values as they were entered, including an empty password.
        editingUser.value = null
    }
}
