/*
 * Cancels a pending user deletion by setting the shared pending-delete id back to null.
 */
package space.mydev.personalchat

internal class AdminPanelCancelDeleteAction(
    private val pendingDeleteUserId: androidx.compose.runtime.MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteUserId.value = null
    }
}
