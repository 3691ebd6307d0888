/*
 * Callable that dismisses the message action menu by setting the shared pendingActionMessage state
 * to null.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiMessage

internal class ChatRoomClearPendingAction(
    private val pendingActionMessage: MutableState<ApiMessage?>,
) : () -> Unit {
    override fun invoke() { pendingActionMessage.value = null }
}
