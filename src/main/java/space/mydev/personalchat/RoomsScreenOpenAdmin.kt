/*
 * Sets the admin panel flag to true first, then calls the admin refresh callback.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState

internal class RoomsScreenOpenAdmin(
    private val onAdminRefresh: () -> Unit,
    private val adminPanelOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        adminPanelOpen.value = true
        onAdminRefresh()
    }
}
