/*
 * Flips the admin flag of the user being edited on each call.
 */
package space.mydev.personalchat

internal class AdminPanelToggleEditIsAdmin(
    private val editIsAdmin: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editIsAdmin.value = !editIsAdmin.value
    }
}
