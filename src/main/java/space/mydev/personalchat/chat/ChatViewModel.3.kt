package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val repo: ChatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState(isLoading = true))

    fun revokeRoomInvite(userId: Long) {
        // No active room maps to 0, which the guard below treats as invalid, so nothing is sent.
        val roomId = _state.value.activeRoom?.id ?: 0L
        if (roomId <= 0L || userId <= 0L) return
        viewModelScope.launch {
            val result = runCatching { repo.revokeRoomInvite(roomId, userId) }
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    adminStatus = "Invite revoked",
                    adminError = false,
                )
                // Runs only on success so the member list and room list reflect the revoked
                // invite.
                refreshRoomUsers(roomId)
                refreshRooms()
            }
            result.exceptionOrNull()?.let { error ->
                _state.value = _state.value.copy(
                    adminStatus = userFriendlyError(error, "Unable to revoke invite"),
                    adminError = true,
                )
            }
        }
    }

    fun updateNickname(displayName: String) {
        viewModelScope.launch {
            val result = runCatching { repo.updateNickname(displayName.trim()) }
            if (result.isSuccess) {
                // The server's returned name is used, not the input; a blank result means the
                // nickname was cleared.
                val saved = result.getOrThrow().trim()
                _state.value = _state.value.copy(
                    currentDisplayName = saved,
                    adminStatus = if (saved.isBlank()) "Nickname reset" else "Nickname updated",
                    adminError = false,
                )
            }
            result.exceptionOrNull()?.let { error ->
                _state.value = _state.value.copy(
                    adminStatus = userFriendlyError(error, "Unable to update nickname"),
                    adminError = true,
                )
            }
        }
    }

    fun refreshAdminPanel() {
        // Non-admins return early without touching loading state, so the spinner never sticks.
        if (!_state.value.currentIsAdmin) return
        _state.value = _state.value.copy(isAdminLoading = true)
        viewModelScope.launch {
            val users = runCatching { repo.adminUsers() }
            val invites = runCatching { repo.adminInvites() }
            // Users error wins over invites error; the other list still updates, and a failed list
            // falls back to empty rather than keeping old data.
            val error = users.exceptionOrNull() ?: invites.exceptionOrNull()
            _state.value = _state.value.copy(
                adminUsers = users.getOrDefault(emptyList()),
                adminInvites = invites.getOrDefault(emptyList()),
                isAdminLoading = false,
                adminStatus = error?.message.orEmpty(),
                adminError = error != null,
            )
        }
    }

    fun adminCreateUser(username: String, password: String, isAdmin: Boolean) {
        if (!_state.value.currentIsAdmin) return
        _state.value = _state.value.copy(isAdminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminUserCreate(username, password, isAdmin) }
                .onSuccess {
                    refreshAdminPanel()
                    // refreshAdminPanel only sets loading synchronously; its fetch runs in a new
                    // coroutine, so this status is written first and is then overwritten by the
                    // panel result (empty on success).
                    _state.value = _state.value.copy(adminStatus = "User created", adminError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(isAdminLoading = false, adminStatus = error.message ?: "Unable to create user", adminError = true)
                }
        }
    }

}
