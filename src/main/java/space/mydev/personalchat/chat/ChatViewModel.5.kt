package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import space.mydev.personalchat.network.ApiRoom

class ChatViewModel(
    private val repo: ChatRepository,
) : ViewModel() {
    private var textSendInFlight = false
    private val _state = MutableStateFlow(ChatUiState())
    fun enterRoom(room: ApiRoom, password: String) {
        viewModelScope.launch {
            runCatching {
                // With no active room, 0 is passed as the room to leave.
                val active = _state.value.activeRoom?.id ?: 0L
                repo.joinRoom(room.id, active, password)
            }.onSuccess { joined ->
                markCurrentRoomAsSeen()
                // Switching rooms resets all per-room state: recipients, reply draft, messages,
                // unread and highlight markers, and any error. The typed messageText is kept.
                _state.value = _state.value.copy(
                    activeRoom = joined,
                    realtimeJoined = true,
                    activeRoomUsers = emptyList(),
                    onlineUsers = emptyList(),
                    forcedPublicRecipientLogin = "",
                    privateRecipientLogin = "",
                    replyToMessageId = null,
                    targetedRecipientLogin = "",
                    replyForcedRecipientLogin = "",
                    replyToPreviewText = "",
                    messages = emptyList(),
                    lastMessageId = 0L,
                    scrollToMessageId = null,
                    highlightedMessageIds = emptySet(),
                    firstUnreadMessageId = null,
                    error = "",
                    errorVisible = false,
                )
                // These steps run after the reset, so the reload, user list and subscriptions all
                // target the joined room.
                reloadMessages(joined.id, reset = true)
                refreshRoomUsers(joined.id)
                refreshRooms()
                syncRealtimeSubscriptions()
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    error = e.message ?: "Unable to enter room",
                    errorVisible = true,
                )
            }
        }
    }

    fun openRoomFromPush(roomId: Long) {
        if (roomId <= 0L) return
        viewModelScope.launch {
            // A failed refresh counts as an empty list. The current rooms are then kept, and the
            // lookup below fails with the notification error.
            val roomsSnapshot = runCatching { repo.refreshRooms() }.getOrNull().orEmpty()
            if (roomsSnapshot.isNotEmpty()) {
                _state.value = _state.value.copy(rooms = roomsSnapshot)
            }
            val target = roomsSnapshot.firstOrNull { it.id == roomId }
            if (target == null) {
                _state.value = _state.value.copy(
                    error = "Room from notification is unavailable",
                    errorVisible = true,
                )
                return@launch
            }
            // Rooms opened from a notification are entered with an empty password. enterRoom
            // starts its own coroutine and reports its own errors.
            enterRoom(target, password = "")
        }
    }

    fun leaveToLobby() {
        // With no active room there is nothing to leave on the server, so only local state is
        // reset and subscriptions are resynced.
        val current = _state.value.activeRoom ?: run {
            _state.value = _state.value.copy(
                activeRoom = null,
                realtimeJoined = true,
                activeRoomUsers = emptyList(),
                onlineUsers = emptyList(),
                forcedPublicRecipientLogin = "",
                privateRecipientLogin = "",
                replyToMessageId = null,
                targetedRecipientLogin = "",
                replyForcedRecipientLogin = "",
                replyToPreviewText = "",
                messages = emptyList(),
                lastMessageId = 0L,
            )
            syncRealtimeSubscriptions()
            return
        }
        viewModelScope.launch {
            // Local state is cleared only after the server confirms the leave. On failure the user
            // stays in the room and sees the error.
            runCatching { repo.leaveRoom(current.id) }
                .onSuccess {
                    markCurrentRoomAsSeen()
                    _state.value = _state.value.copy(
                        activeRoom = null,
                        realtimeJoined = true,
                        activeRoomUsers = emptyList(),
                        onlineUsers = emptyList(),
                        forcedPublicRecipientLogin = "",
                        privateRecipientLogin = "",
                        replyToMessageId = null,
                        targetedRecipientLogin = "",
                        replyForcedRecipientLogin = "",
                        replyToPreviewText = "",
                        messages = emptyList(),
                        lastMessageId = 0L,
                        scrollToMessageId = null,
                        highlightedMessageIds = emptySet(),
                        firstUnreadMessageId = null,
                        error = "",
                        errorVisible = false,
                    )
                    refreshRooms()
                    syncRealtimeSubscriptions()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        error = e.message ?: "Unable to leave room",
                        errorVisible = true,
                    )
                }
        }
    }

    fun sendMessage() {
        // This flag is set synchronously before the launch, so a second tap cannot start a
        // duplicate send while one is pending.
        if (textSendInFlight) return
        val room = _state.value.activeRoom ?: return
        if (!_state.value.canViewMessages) return
        // The trimmed text is what gets sent, and whitespace-only input is ignored.
        val text = _state.value.messageText.trim()
        if (text.isEmpty()) return
        // A recipient forced by the replied-to message takes precedence over the private recipient.
        val forcedRecipient = _state.value.replyForcedRecipientLogin.trim()
        val recipient = if (forcedRecipient.isNotBlank()) {
            forcedRecipient
        } else {
            _state.value.privateRecipientLogin.trim()
        }
        // The reply target and recipient are captured now. Edits made while the request is pending
        // do not change this send.
        val replyToMessageId = _state.value.replyToMessageId
        textSendInFlight = true
        _state.value = _state.value.copy(isSendingText = true)

        viewModelScope.launch {
            runCatching {
                repo.sendMessage(
                    roomId = room.id,
                    text = text,
                    recipientLogin = recipient,
                    replyToMessageId = replyToMessageId,
                )
            }.onSuccess { sent ->
                _state.value = _state.value.copy(
                    messages = (_state.value.messages + sent).distinctBy { it.id },
                    lastMessageId = maxOf(_state.value.lastMessageId, sent.id),
                    scrollToMessageId = sent.id,
                    messageText = "",
                    replyToMessageId = null,
                    replyToPreviewText = "",
                    replyForcedRecipientLogin = "",
                    targetedRecipientLogin = "",
                    highlightedMessageIds = _state.value.highlightedMessageIds - sent.id,
                    firstUnreadMessageId = _state.value.firstUnreadMessageId
                        ?.takeIf { it != sent.id },
                    error = "",
                    errorVisible = false,
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    error = userFriendlyError(e, "Unable to send message"),
                    errorVisible = true,
                )
            }

            // This runs after both success and failure, so a failed send never blocks later sends.
            textSendInFlight = false
            _state.value = _state.value.copy(isSendingText = false)
        }
    }

}
