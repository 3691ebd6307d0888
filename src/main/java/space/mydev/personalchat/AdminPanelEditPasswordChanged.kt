/*
 * Stores each new text of the edit-user password field in shared state.
 */
package space.mydev.personalchat

internal class AdminPanelEditPasswordChanged(
    private val editPassword: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        editPassword.value = text
    }
}
