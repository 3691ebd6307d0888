/*
 * Closes the room-creation dialog without submitting, leaving the typed field values in place for
 * the next opening.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class CreateRoomDismissAction(
    private val roomCreateDialogOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        roomCreateDialogOpen.value = false
    }
}
