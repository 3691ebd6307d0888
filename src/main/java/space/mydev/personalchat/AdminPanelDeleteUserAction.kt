/*
 * Confirms deletion of one fixed user id by passing it to the delete callback and then clearing
 * the pending-delete id.
 */
package space.mydev.personalchat

internal class AdminPanelDeleteUserAction(
    private val onDeleteUser: (Long) -> Unit,
    private val deletingId: Long,
    private val pendingDeleteUserId: androidx.compose.runtime.MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        onDeleteUser(deletingId)
        pendingDeleteUserId.value = null
    }
}
