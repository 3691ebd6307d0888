/*
 * Dismiss handler that sets the rename state to null, so no room stays held for the rename dialog.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenDismissRename(
    private val renameDialogRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        renameDialogRoom.value = null
    }
}
