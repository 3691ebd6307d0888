/*
 * Switches the admin panel to the users tab by setting the shared tab key to "users".
 */
package space.mydev.personalchat

internal class AdminPanelUsersTabSelected(
    private val activeTab: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = "users"
    }
}
