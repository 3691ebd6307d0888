/*
 * Copies edited room name text into the shared state, which CreateRoomConfirmAction submits and
 * then clears.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomCreateNameChange(
    private val roomCreateName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        roomCreateName.value = text
    }
}
