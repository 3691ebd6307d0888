package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private val store = createTokenStore(platformContext)
    private val repo = ChatRepository(createHttpClient(), store)
    private val _state = MutableStateFlow(ChatUiState())

    /**
     * Silently ignores the call unless the current user is an admin and the id is positive. No
     * state changes and no status message is shown.
     */
    fun adminUpdateUser(id: Long, username: String, password: String, isAdmin: Boolean) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        // The saving flag is raised before launching so the UI reflects the busy state at once.
        // Only the failure branch lowers it here.
        _state.value = _state.value.copy(adminSaving = true)
        viewModelScope.launch {
            // runCatching turns any exception from the repository into the failure branch, so the
            // coroutine never throws out of viewModelScope.
            runCatching { repo.adminUserUpdate(id, username, password, isAdmin) }
                .onSuccess {
                    refreshAdminPanel()
                    // The status message is written after refreshAdminPanel() and copies the state
                    // current at that moment, so fields the refresh set are kept.
                    _state.value = _state.value.copy(adminStatusMessage = "User updated", adminStatusIsError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminSaving = false,
                        adminStatusMessage = error.message ?: "Unable to update user",
                        adminStatusIsError = true
                    )
                }
        }
    }

    fun adminDeleteUser(id: Long) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        _state.value = _state.value.copy(adminSaving = true)
        viewModelScope.launch {
            runCatching { repo.adminUserDelete(id) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(adminStatusMessage = "User deleted", adminStatusIsError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminSaving = false,
                        adminStatusMessage = error.message ?: "Unable to delete user",
                        adminStatusIsError = true
                    )
                }
        }
    }

    fun adminCreateInvite(code: String) {
        // Unlike the other admin actions there is no id check, and the code string is passed on
        // unchanged, even when empty.
        if (!_state.value.currentIsAdmin) return
        _state.value = _state.value.copy(adminSaving = true)
        viewModelScope.launch {
            runCatching { repo.adminInviteCreate(code) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(adminStatusMessage = "Invite created", adminStatusIsError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminSaving = false,
                        adminStatusMessage = error.message ?: "Unable to create invite",
                        adminStatusIsError = true
                    )
                }
        }
    }

    fun adminRevokeInvite(id: Long) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        _state.value = _state.value.copy(adminSaving = true)
        viewModelScope.launch {
            runCatching { repo.adminInviteRevoke(id) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(adminStatusMessage = "Invite revoked", adminStatusIsError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminSaving = false,
                        adminStatusMessage = error.message ?: "Unable to revoke invite",
                        adminStatusIsError = true
                    )
                }
        }
    }
}
