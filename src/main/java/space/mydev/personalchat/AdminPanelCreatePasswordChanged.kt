/*
 * Stores each new text of the create-user password field in shared state.
 */
package space.mydev.personalchat

internal class AdminPanelCreatePasswordChanged(
    private val createPassword: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        createPassword.value = text
    }
}
