/*
 * Submits the create-user form. It passes the entered username, password and admin flag to the
 * create callback, then resets the shared form state.
 */
package space.mydev.personalchat

internal class AdminPanelCreateUserAction(
    private val onCreateUser: (String, String, Boolean) -> Unit,
    private val createUsername: androidx.compose.runtime.MutableState<String>,
    private val createPassword: androidx.compose.runtime.MutableState<String>,
    private val createIsAdmin: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onCreateUser(
            createUsername.value,
            createPassword.value,
            createIsAdmin.value
        )
        // The reset runs after the callback has read the values, so the next form starts with
        // empty fields and admin turned off.
        createUsername.value = ""
        createPassword.value = ""
        createIsAdmin.value = false
    }

}
