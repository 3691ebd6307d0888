/*
 * Closes user editing by clearing the shared state that holds the user currently being edited.
 */
package space.mydev.personalchat

import space.mydev.personalchat.network.ApiAdminUser

internal class AdminPanelCloseEditAction(
    private val editingUser: androidx.compose.runtime.MutableState<ApiAdminUser?>
) : () -> Unit {
    override fun invoke() {
        editingUser.value = null
    }
}
