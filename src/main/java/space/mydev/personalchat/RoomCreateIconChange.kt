/*
 * Stores the chosen icon name in the room-creation icon state, which the confirm action submits
 * and then resets.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomCreateIconChange(
    private val roomCreateIcon: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        roomCreateIcon.value = text
    }
}
