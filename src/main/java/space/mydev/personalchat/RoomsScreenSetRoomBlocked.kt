/*
 * Sends the captured room's id with the inverse of blocked to the callback, then clears the
 * actions state. For example, blocked true sends false and blocked false sends true.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenSetRoomBlocked(
    private val onSetRoomBlocked: (Long, Boolean) -> Unit,
    private val roomForActions: ApiRoom,
    private val blocked: Boolean,
    private val actionsRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        onSetRoomBlocked(roomForActions.id, !blocked)
        actionsRoom.value = null
    }
}
