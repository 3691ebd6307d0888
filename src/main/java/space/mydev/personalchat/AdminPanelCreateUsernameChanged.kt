package space.mydev.personalchat

/**
 * Copies each username text change into the create form state.
 */
private class AdminPanelCreateUsernameChanged(
    private val createUsername: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        createUsername.value = it
    }
}
