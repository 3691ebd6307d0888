/*
 * Submits the room-creation form by passing the name, key, icon and privacy values to the creation
 * callback, then closes the dialog and restores the form defaults.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class CreateRoomConfirmAction(
    private val onCreateRoom: (String, String, String, Boolean) -> Unit,
    private val roomCreateName: MutableState<String>,
    private val roomCreateKey: MutableState<String>,
    private val roomCreateIcon: MutableState<String>,
    private val roomCreatePrivate: MutableState<Boolean>,
    private val roomCreateDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onCreateRoom(
            roomCreateName.value,
            roomCreateKey.value,
            roomCreateIcon.value,
            roomCreatePrivate.value
        )
        // Resetting happens after the callback so that it receives the entered values; the icon
        // returns to "chat", which is also RoomCreateIconState's starting value.
        roomCreateDialogOpen.value = false
        roomCreateName.value = ""
        roomCreateKey.value = ""
        roomCreateIcon.value = "chat"
        roomCreatePrivate.value = false
    }
}
