/*
 * Click handler that only records the user's id in shared pending-delete state; it deletes nothing
 * itself.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiAdminUser

internal class DeleteUserAction(
    private val user: ApiAdminUser,
    private val pendingDeleteUserId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteUserId.value = user.id
    }
}
