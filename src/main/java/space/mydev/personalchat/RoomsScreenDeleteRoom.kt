/*
 * Passes the captured room's id to the delete callback, then sets the shared actions state to
 * null.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenDeleteRoom(
    private val onDeleteRoom: (Long) -> Unit,
    private val roomForActions: ApiRoom,
    private val actionsRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        onDeleteRoom(roomForActions.id)
        actionsRoom.value = null
    }
}
