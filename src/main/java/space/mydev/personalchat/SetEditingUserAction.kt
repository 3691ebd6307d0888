/*
 * Click handler that stores this user in the shared editing state, replacing any user already
 * being edited.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiAdminUser

internal class SetEditingUserAction(
    private val user: ApiAdminUser,
    private val editingUser: MutableState<ApiAdminUser?>
) : () -> Unit {
    override fun invoke() {
        editingUser.value = user
    }
}
