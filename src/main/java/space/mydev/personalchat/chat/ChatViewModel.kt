package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import space.mydev.personalchat.network.ApiRoom

class ChatViewModel(
    private val repo: ChatRepository
) : ViewModel() {
    /**
     * Starts loading so the UI shows a spinner until bootstrap either fills the state or sets an
     * error.
     */
    private val _state = MutableStateFlow(ChatUiState(isLoading = true))
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    private var deferredMessagesRefreshJob: Job? = null
    private var deferredMessagesReset = false
    private var deferredMessagesRoomId = 0L
    private var deferredRoomsRefreshJob: Job? = null
    private var imageSendInFlight = false
    private var inviteSuggestJob: Job? = null
    private var pollJob: Job? = null
    private var textSendInFlight = false
    private var voiceSendInFlight = false
    private var wsConnected = false
    private var wsConnecting = false
    private var wsHeartbeatJob: Job? = null
    private var wsLastPongAt = 0L
    private var wsPongTimeoutJob: Job? = null
    private var wsReconnectJob: Job? = null
    private var wsSocket: WebSocket? = null
    private var wsSubscribedRoomId = 0L

// ── Bootstrap ─────────────────────────────────────────────────────────────

    init {
        viewModelScope.launch {
            // Any bootstrap failure becomes an error status instead of crashing the coroutine, and
            // isLoading is cleared in both branches.
            runCatching { repo.bootstrap() }
                .onSuccess { bootstrap ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        currentUserId = bootstrap.currentUserId,
                        currentLoginUsername = bootstrap.currentLoginUsername,
                        currentDisplayName = bootstrap.currentDisplayName,
                        currentIsAdmin = bootstrap.currentIsAdmin,
                        rooms = bootstrap.rooms,
                        activeRoom = bootstrap.activeRoom,
                        statusText = "",
                        statusIsError = false,
                        transportState = TransportMode.POLLING
                    )
                    // Load history for active room
                    if (bootstrap.activeRoom != null) {
                        // History and users load only when bootstrap picked a room; with no active
                        // room the screen shows just the room list.
                        reloadMessages(bootstrap.activeRoom.id, reset = true)
                        refreshRoomUsers(bootstrap.activeRoom.id)
                    }
                    // Polling starts even when realtime also starts; transportState begins as
                    // POLLING until the socket reports otherwise.
                    startPolling()
                    startRealtime()
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        statusText = err.message ?: "Unable to load chat state",
                        statusIsError = true
                    )
                }
        }
    }

// ── Composer ──────────────────────────────────────────────────────────────

    fun updateDraft(text: String) {
        _state.value = _state.value.copy(draft = text)
    }

    /**
     * Success clears the error flag but keeps statusText, so a previous message stays visible as
     * non-error.
     */
    fun refreshRooms() {
        viewModelScope.launch {
            runCatching { repo.refreshRooms() }
                .onSuccess { rooms ->
                    _state.value = _state.value.copy(rooms = rooms, statusIsError = false)
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        statusText = userFriendlyError(err, "Unable to refresh rooms"),
                        statusIsError = true
                    )
                }
        }
    }

    /**
     * The key defaults to empty and the icon to "chat"; both are passed to the repository as
     * given.
     */
    fun createRoom(roomName: String, roomKey: String = "", roomIcon: String = "chat", isPrivate: Boolean = false) {
        viewModelScope.launch {
            runCatching { repo.createRoom(roomName, roomKey, roomIcon, isPrivate) }
                .onSuccess { room ->
                    markCurrentRoomAsSeen()
                    // Every per-room field is reset so nothing from the previous room (edit state,
                    // reply target, pins, typing users, call) leaks into the new one;
                    // latestServerMessageId goes back to 0 so the new room's history is not
                    // filtered against the old room's ids.
                    _state.value = _state.value.copy(
                        activeRoom = room,
                        isLoadingMessages = true,
                        messages = emptyList(),
                        roomUsers = emptyList(),
                        inviteQuery = "",
                        editingOriginalText = "",
                        editingMessageId = null,
                        editDraft = "",
                        roomNameInput = "",
                        roomKeyInput = "",
                        typingUsers = emptyList(),
                        latestServerMessageId = 0L,
                        replyingToMessage = null,
                        pinnedMessageIds = emptySet(),
                        callRoomId = null,
                        statusText = "Room created",
                        statusIsError = false
                    )
                    reloadMessages(room.id, reset = true)
                    refreshRoomUsers(room.id)
                    refreshRooms()
                    // Called after activeRoom is set, so the realtime subscription moves to the
                    // new room.
                    syncRealtimeSubscriptions()
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        statusText = userFriendlyError(err, "Unable to create room"),
                        statusIsError = true
                    )
                }
        }
    }

    fun renameRoom(roomId: Long, roomName: String, roomIcon: String = "chat") {
        // Ids of zero or below are ignored without a request.
        if (roomId <= 0L) return
        viewModelScope.launch {
            runCatching { repo.updateRoom(roomId, roomName, roomIcon) }
                .onSuccess { updated ->
                    val current = _state.value
                    // Only the matching room is replaced; the list keeps its order and length.
                    val nextRooms = current.rooms.map { room ->
                        if (room.id == updated.id) updated else room
                    }
                    // The active room is swapped too so the header shows the new name without
                    // waiting for a rooms refresh; a different active room is left as it was.
                    val nextActive = if (current.activeRoom?.id == updated.id) updated else current.activeRoom
                    _state.value = current.copy(
                        rooms = nextRooms,
                        activeRoom = nextActive,
                        statusText = "Room updated",
                        statusIsError = false
                    )
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        statusText = userFriendlyError(err, "Unable to update room"),
                        statusIsError = true
                    )
                }
        }
    }

}
