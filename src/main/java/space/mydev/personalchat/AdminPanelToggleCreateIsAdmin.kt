/*
 * Flips the admin flag of the user being created each time it is called.
 */
package space.mydev.personalchat

internal class AdminPanelToggleCreateIsAdmin(
    private val createIsAdmin: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        createIsAdmin.value = !createIsAdmin.value
    }
}
