/*
 * Open handler that sets the room-create dialog flag to true.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomsScreenOpenRoomCreate(
    private val roomCreateDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        roomCreateDialogOpen.value = true
    }
}
