/*
 * Records the private toggle in the room-creation state; the confirm action passes it on and then
 * resets it to false.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomCreatePrivateChange(
    private val roomCreatePrivate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(isPrivate: Boolean) {
        roomCreatePrivate.value = isPrivate
    }
}
