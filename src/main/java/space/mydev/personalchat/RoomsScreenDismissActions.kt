/*
 * Dismiss handler that sets the shared actions state to null, so no room's actions stay selected.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiRoom

internal class RoomsScreenDismissActions(
    private val actionsRoom: MutableState<ApiRoom?>
) : () -> Unit {
    override fun invoke() {
        actionsRoom.value = null
    }
}
