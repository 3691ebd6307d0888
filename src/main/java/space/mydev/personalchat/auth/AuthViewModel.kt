/*
 * Keeps the sign-in state for the UI in one StateFlow. A session is first restored from the
 * repository, then login, register and logout each replace the whole state with the repository's
 * answer or an error state. A background loop pings the server every ten seconds and patches only
 * the serverOnline flag. Every other update copies that flag forward so the latest ping result
 * survives. Each successful login, register or authenticated bootstrap stamps a new, increasing
 * session version so observers can tell one session from the next.
 */
package space.mydev.personalchat.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repo: AuthRepository
) : ViewModel() {
    /**
     * Starts in loading so the UI shows the launch screen until bootstrap finishes, whether it
     * succeeds or fails.
     */
    private val _state = MutableStateFlow(AuthUiState(loading = true))
    val state: StateFlow<AuthUiState> = _state.asStateFlow()
    private var serverMonitorJob: Job? = null
    /**
     * Only ever rises, through nextSessionVersion, and logout does not reset it.
     */
    private var sessionVersionCounter: Long = 0L

    init {
        startServerMonitor()
        viewModelScope.launch {
            runCatching { repo.bootstrapSession() }
                .onSuccess { authState ->
                    val hydrated = if (authState.authenticated) {
                        // Only authenticated sessions get a version: a restored session gets 1,
                        // and a later login gets 2.
                        authState.copy(sessionVersion = nextSessionVersion())
                    } else {
                        authState
                    }
                    // If the monitor has not reported yet (flag still null), a successful
                    // bootstrap counts the server as online; a ping result already recorded is
                    // kept.
                    _state.value = hydrated.copy(
                        loading = false,
                        serverOnline = _state.value.serverOnline ?: true
                    )
                    if (authState.authenticated) {
                        repo.registerPushTokenIfPresent()
                    }
                }
                .onFailure { throwable ->
                    _state.value = AuthUiState(
                        loading = false,
                        serverOnline = false,
                        message = throwable.message ?: "Unable to bootstrap session",
                        error = true
                    )
                }
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            // Clears the previous error before the request, so a stale message never shows beside
            // a new attempt. Loading stays off: it swaps the form for the launch screen, which
            // would drop what the user typed.
            _state.value = _state.value.copy(message = "", error = false)
            runCatching { repo.login(username, password) }
                .onSuccess { authState ->
                    _state.value = authState.copy(
                        loading = false,
                        sessionVersion = nextSessionVersion(),
                        serverOnline = _state.value.serverOnline
                    )
                }
                .onFailure { throwable ->
                    _state.value = AuthUiState(
                        loading = false,
                        serverOnline = _state.value.serverOnline,
                        message = throwable.message ?: "Login failed",
                        error = true
                    )
                }
        }
    }

    fun register(username: String, password: String, inviteCode: String) {
        viewModelScope.launch {
            // Same handling as login: the old error is cleared and loading stays off.
            _state.value = _state.value.copy(message = "", error = false)
            runCatching { repo.register(username, password, inviteCode) }
                .onSuccess { authState ->
                    _state.value = authState.copy(
                        loading = false,
                        sessionVersion = nextSessionVersion(),
                        serverOnline = _state.value.serverOnline
                    )
                }
                .onFailure { throwable ->
                    _state.value = AuthUiState(
                        loading = false,
                        serverOnline = _state.value.serverOnline,
                        message = throwable.message ?: "Registration failed",
                        error = true
                    )
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Unlike login and register, logout turns loading on while the repository call runs.
            _state.value = _state.value.copy(loading = true, message = "", error = false)
            runCatching { repo.logout() }
                .onSuccess { authState ->
                    _state.value = authState.copy(
                        loading = false,
                        serverOnline = _state.value.serverOnline
                    )
                }
                .onFailure { throwable ->
                    _state.value = AuthUiState(
                        loading = false,
                        serverOnline = _state.value.serverOnline,
                        message = throwable.message ?: "Logout failed",
                        error = true
                    )
                }
        }
    }

    private fun nextSessionVersion(): Long {
        // Increments before returning, so the first version is 1 and 0 never marks a stamped
        // session.
        sessionVersionCounter += 1L
        return sessionVersionCounter
    }

    private fun startServerMonitor() {
        // Cancelling any earlier job keeps only one poll loop running if this is called again.
        serverMonitorJob?.cancel()
        serverMonitorJob = viewModelScope.launch {
            // Poll the server every 10 seconds; a failed ping counts as offline.
            while (true) {
                val isOnline = runCatching { repo.pingServer() }.getOrDefault(false)
                // Writes only when the flag changes, so repeated identical pings leave the rest of
                // the state untouched.
                if (_state.value.serverOnline != isOnline) {
                    _state.value = _state.value.copy(serverOnline = isOnline)
                }
                delay(10_000L)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the poll loop when the view model is cleared.
        serverMonitorJob?.cancel()
    }
}
