/*
 * Confirms a pending deletion: it gives the captured message id to onDeleteMessage, then clears
 * the shared pending-delete state to null.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class DeleteConfirmAction(
    private val onDeleteMessage: (Long) -> Unit,
    private val deleteMessageId: Long,
    private val pendingDeleteMessageId: MutableState<Long?>
) : Function0<Unit> {
    override operator fun invoke() {
        onDeleteMessage(deleteMessageId)
        // This runs after the callback, so the id is still pending while onDeleteMessage runs.
        setPendingDeleteMessageId(pendingDeleteMessageId, null)
    }
}
