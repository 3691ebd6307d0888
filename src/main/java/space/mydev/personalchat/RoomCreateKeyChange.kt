/*
 * Writes edited key text into the room-creation key state that the confirm action submits.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomCreateKeyChange(
    private val roomCreateKey: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        roomCreateKey.value = text
    }
}
