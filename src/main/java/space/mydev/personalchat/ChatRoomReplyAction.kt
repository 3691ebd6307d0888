/*
 * Callable for the reply action. It hands the chosen message to onSelectReplyMessage, then clears
 * the pending action message.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiMessage

internal class ChatRoomReplyAction(
    private val onSelectReplyMessage: (ApiMessage) -> Unit,
    private val actionMessage: ApiMessage,
    private val pendingActionMessage: MutableState<ApiMessage?>,
) : () -> Unit {
    override fun invoke() { onSelectReplyMessage(actionMessage); pendingActionMessage.value = null }
}
