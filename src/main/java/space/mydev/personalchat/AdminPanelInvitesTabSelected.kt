/*
 * Switches the admin panel to the invites tab by setting the shared tab key to "invites".
 */
package space.mydev.personalchat

internal class AdminPanelInvitesTabSelected(
    private val activeTab: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = "invites"
    }
}
