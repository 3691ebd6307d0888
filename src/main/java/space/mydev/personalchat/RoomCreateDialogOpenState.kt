/*
 * Creates a new observable flag for the room-creation dialog, starting hidden on each call.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RoomCreateDialogOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
