/*
 * Immutable authentication UI state whose defaults describe an idle, signed-out screen; nullable
 * serverOnline allows a third value beside true and false.
 */
package space.mydev.personalchat.auth

data class AuthUiState(
    val loading: Boolean = false,
    val authenticated: Boolean = false,
    val username: String? = null,
    val sessionVersion: Long = 0,
    val serverOnline: Boolean? = null,
    val message: String = "",
    val error: Boolean = false
)
