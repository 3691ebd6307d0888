/*
 * Stores each new text of the edit-user username field in shared state.
 */
package space.mydev.personalchat

internal class AdminPanelEditUsernameChanged(
    private val editUsername: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        editUsername.value = text
    }
}
