/*
 * Callable that moves a message chosen from the action menu into the pending-delete state.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiMessage

internal class ChatRoomDeleteAction(
    private val actionMessage: ApiMessage,
    private val pendingDeleteMessageId: MutableState<Long?>,
    private val pendingActionMessage: MutableState<ApiMessage?>,
) : () -> Unit {
    /**
     * Only the message id is kept for the deletion, and the full message is dropped from
     * pendingActionMessage.
     */
    override fun invoke() { pendingDeleteMessageId.value = actionMessage.id; pendingActionMessage.value = null }
}
