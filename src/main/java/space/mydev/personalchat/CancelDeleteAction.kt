/*
 * Cancels a pending deletion by passing null to setPendingDeleteMessageId for the shared state,
 * without deleting anything.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(
    private val pendingDeleteMessageId: MutableState<Long?>
) : Function0<Unit> {
    override operator fun invoke() {
        setPendingDeleteMessageId(pendingDeleteMessageId, null)
    }
}
