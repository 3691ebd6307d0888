/*
 * Creates the room-creation icon state starting at "chat", the same value the confirm action
 * restores.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RoomCreateIconState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("chat")
}
