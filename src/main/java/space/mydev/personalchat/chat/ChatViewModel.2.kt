package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val repo: ChatRepository
) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    private var inviteSuggestJob: Job? = null

    fun deleteRoom(roomId: Long) {
        // Ids of zero or less are treated as invalid and ignored without a status message.
        if (roomId <= 0L) return
        viewModelScope.launch {
            runCatching { repo.deleteRoom(roomId) }
                .onSuccess {
                    // Read this before the copy below, because the copy sets activeRoom to null
                    // when the deleted room was active.
                    val deletedActive = _state.value.activeRoom?.id == roomId
                    _state.value = _state.value.copy(
                        rooms = _state.value.rooms.filterNot { it.id == roomId },
                        activeRoom = if (deletedActive) null else _state.value.activeRoom,
                        messages = if (deletedActive) emptyList() else _state.value.messages,
                        roomUsers = if (deletedActive) emptyList() else _state.value.roomUsers,
                        statusMessage = "Room deleted",
                        statusIsError = false
                    )
                    // Local state is updated first so the list changes at once. The refresh then
                    // replaces it with the repository's view.
                    refreshRooms()
                    // Resubscribe only when the open room went away. Deleting another room leaves
                    // the current subscriptions valid.
                    if (deletedActive) syncRealtimeSubscriptions()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        statusMessage = userFriendlyError(e, "Unable to delete room"),
                        statusIsError = true
                    )
                }
        }
    }

    fun setRoomBlocked(roomId: Long, blocked: Boolean) {
        if (roomId <= 0L) return
        // Non-admins return silently. The repository call is never made and no status is shown.
        if (!_state.value.currentIsAdmin) return
        viewModelScope.launch {
            runCatching { repo.blockRoom(roomId, blocked) }
                .onSuccess { updated ->
                    _state.value = _state.value.copy(
                        rooms = _state.value.rooms.map { if (it.id == updated.id) updated else it },
                        activeRoom = if (_state.value.activeRoom?.id == roomId) updated else _state.value.activeRoom,
                        statusMessage = if (blocked) "Room blocked" else "Room unblocked",
                        statusIsError = false
                    )
                    refreshRooms()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        statusMessage = userFriendlyError(e, "Unable to change room block status"),
                        statusIsError = true
                    )
                }
        }
    }

    fun inviteRoomUser(query: String) {
        val roomId = _state.value.activeRoom?.id ?: return
        if (roomId <= 0L) return
        // Surrounding whitespace is dropped before sending, and a whitespace-only query is
        // ignored.
        val value = query.trim()
        if (value.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.inviteRoomUser(roomId, value) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        roomUserSuggestions = emptyList(),
                        statusMessage = "User invited",
                        statusIsError = false
                    )
                    // This uses the roomId captured at launch, so it refreshes the invited room
                    // even if the user has switched rooms since.
                    refreshRoomUsers(roomId)
                    refreshRooms()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        statusMessage = userFriendlyError(e, "Unable to invite user"),
                        statusIsError = true
                    )
                }
        }
    }

    fun loadInviteSuggestions(query: String) {
        val roomId = _state.value.activeRoom?.id ?: return
        if (roomId <= 0L) return
        val q = query.trim()
        // Cancel before the blank check so an older pending lookup cannot fill the list again
        // after it has been cleared.
        inviteSuggestJob?.cancel()
        if (q.isBlank()) {
            _state.value = _state.value.copy(roomUserSuggestions = emptyList())
            return
        }
        inviteSuggestJob = viewModelScope.launch {
            // Debounce typing before asking for suggestions
            delay(160)
            runCatching { repo.suggestRoomInviteUsers(roomId, q) }
                .onSuccess { _state.value = _state.value.copy(roomUserSuggestions = it) }
                .onFailure { _state.value = _state.value.copy(roomUserSuggestions = emptyList()) }
        }
    }

}
