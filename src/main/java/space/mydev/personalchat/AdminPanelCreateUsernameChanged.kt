/*
 * Stores each new text of the create-user username field in shared state.
 */
package space.mydev.personalchat

internal class AdminPanelCreateUsernameChanged(
    private val createUsername: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        createUsername.value = text
    }
}
