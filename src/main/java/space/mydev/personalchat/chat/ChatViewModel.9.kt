package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiMessageReaction
import java.net.UnknownHostException

class ChatViewModel internal constructor(
    private val repo: ChatRepository
) : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    private var deferredRoomsRefreshJob: Job? = null
    private var deferredMessagesRefreshJob: Job? = null
    private var deferredMessagesRoomId: Long = 0L
    private var deferredMessagesReset: Boolean = false
    private var wsConnected: Boolean = false
    private var wsConnecting: Boolean = false
    private var wsLastPongAt: Long = 0L

    private fun scheduleMessagesRefresh(roomId: Long, reset: Boolean) {
        if (roomId <= 0L) return
        deferredMessagesRoomId = roomId
        // Reset is sticky: once any caller in the debounce window asks for a reset, the merged
        // reload resets even if later calls pass false.
        deferredMessagesReset = deferredMessagesReset || reset
        // Debounce: each call restarts the 180 ms wait, so a burst of events for the room triggers
        // one reload with the latest room id.
        deferredMessagesRefreshJob?.cancel()
        deferredMessagesRefreshJob = viewModelScope.launch {
            delay(180)
            val targetRoom = deferredMessagesRoomId
            val shouldReset = deferredMessagesReset
            // Pending values are cleared before the reload starts, so calls that arrive during the
            // reload begin a fresh window rather than reusing these.
            deferredMessagesRoomId = 0L
            deferredMessagesReset = false
            reloadMessages(targetRoom, reset = shouldReset)
        }
    }

    private fun scheduleRoomUsersRefresh(roomId: Long) {
        // Non-positive ids mean no room, so nothing is scheduled.
        if (roomId <= 0L) return
        // Unlike the messages refresh, these jobs are not cancelled or merged, so each call causes
        // its own fetch.
        viewModelScope.launch {
            delay(200)
            refreshRoomUsers(roomId)
        }
    }

    // Healthy only while connected and a pong arrived within the last 15 seconds.
    private fun isWsHealthy(): Boolean {
        if (!wsConnected) return false
        if (wsLastPongAt <= 0L) return false
        // Example: a pong 16 000 ms ago fails the check and the mode falls back to polling.
        return System.currentTimeMillis() - wsLastPongAt <= 15_000L
    }

    private fun updateTransportMode() {
        val mode = when {
            isWsHealthy() -> TransportMode.WS
            wsConnecting -> TransportMode.CONNECTING
            // Connected without a recent pong counts as polling.
            wsConnected -> TransportMode.POLLING
            else -> TransportMode.POLLING
        }
        // Writes only on change so collectors are not woken by an identical state.
        if (_state.value.transportMode != mode) {
            _state.value = _state.value.copy(transportMode = mode)
        }
    }

    private fun reloadMessages(roomId: Long, reset: Boolean) {
        viewModelScope.launch {
            try {
                val messages = repo.loadMessages(roomId, reset)
                // An empty result keeps the previous last message id instead of dropping it to
                // zero.
                val lastId = messages.maxOfOrNull { it.id } ?: _state.value.lastMessageId
                pushToast("Loaded messages for room $roomId")
                _state.value = _state.value.copy(
                    messages = messages,
                    lastMessageId = lastId
                )
                // Runs after the state update so the stored last-seen id is the one just loaded.
                markCurrentRoomAsSeen()
            } catch (_: Throwable) {
                pushToast("Could not load messages.")
            }
        }
    }

    private fun refreshRoomUsers(roomId: Long) {
        viewModelScope.launch {
            runCatching { repo.loadRoomUsers(roomId) }
                .onSuccess { users ->
                    val myLogin = _state.value.currentLoginUsername.trim()
                    // The current user is left out of the list, compared case-insensitively after
                    // trimming the stored login.
                    val teamVisible = users.filter { user ->
                        !user.loginUsername.equals(myLogin, ignoreCase = true)
                    }
                    val activePrivate = _state.value.privateRecipientLogin
                    val stillAvailable = teamVisible.any { user ->
                        user.loginUsername.equals(activePrivate, ignoreCase = true)
                    }
                    _state.value = _state.value.copy(
                        roomUsers = teamVisible,
                        privateRecipientLogin = if (stillAvailable) activePrivate else "",
                        privateRecipientName = if (stillAvailable) {
                            teamVisible.firstOrNull { it.loginUsername.equals(activePrivate, ignoreCase = true) }
                                ?.username
                                .orEmpty()
                        } else {
                            ""
                        }
                    )
                }
        }
    }

    private fun appendOutgoingMessage(msg: ApiMessage) {
        _state.value = _state.value.copy(
            editingMessageId = null,
            inputText = "",
            replyToAuthor = "",
            replyToPreview = "",
            messages = (_state.value.messages + msg).distinctBy { it.id },
            lastMessageId = maxOf(_state.value.lastMessageId, msg.id),
            scrollToMessageId = msg.id,
            typingText = "",
            highlightedMessageIds = _state.value.highlightedMessageIds - msg.id,
            firstUnreadMessageId = _state.value.firstUnreadMessageId?.takeIf { it != msg.id },
            error = "",
            actionInProgress = false
        )
    }

    private fun userFriendlyError(error: Throwable, fallback: String): String {
        // Walks the cause chain to its deepest exception, so a DNS failure wrapped by other
        // exceptions is still recognised.
        val root = generateSequence(error) { it.cause }.lastOrNull() ?: error
        if (root is UnknownHostException) {
            return "No connection to server (DNS). Check internet/DNS settings."
        }

        if (error is HttpException) {
            val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
            val parsed = if (body.isNotBlank()) {
                // A JSON "error" field from the server body takes priority over the generic
                // per-status texts below; a body that is not JSON gives an empty string and falls
                // through.
                runCatching { JSONObject(body).optString("error").trim() }.getOrNull().orEmpty()
            } else {
                ""
            }
            if (parsed.isNotBlank()) return parsed

            return when (error.code()) {
                403 -> "Access denied."
                404 -> "Requested entity not found."
                422 -> "Validation failed."
                else -> error.message ?: fallback
            }
        }

        return error.message ?: fallback
    }

    // A deleted message loses its text and attachment.
    private fun applyDeletedMessageLocally(messageId: Long, deletedAt: String, deletedByUsername: String) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id != messageId) return@map msg
                msg.copy(
                    body = "",
                    deletedAt = deletedAt.ifBlank { msg.deletedAt },
                    deletedByUsername = deletedByUsername.ifBlank { msg.deletedByUsername },
                    attachmentUrl = null,
                    attachmentSize = 0
                )
            },
            error = "",
            actionInProgress = false
        )
    }

    private fun applyEditedMessageLocally(message: ApiMessage) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id == message.id) message else msg
            }
        )
    }

    private fun applyMessageReactionsLocally(messageId: Long, reactions: List<ApiMessageReaction>) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id != messageId) {
                    msg
                } else {
                    msg.copy(reactions = reactions)
                }
            },
            error = "",
            actionInProgress = false
        )
    }

    override fun onCleared() {
        // Called before the other cleanup so the last-seen id is saved from the state as it stands
        // when the ViewModel ends.
        markCurrentRoomAsSeen()
        super.onCleared()
        stopPolling()
        stopRealtime()
        deferredRoomsRefreshJob?.cancel()
        deferredMessagesRefreshJob?.cancel()
    }

    private fun markCurrentRoomAsSeen() {
        val roomId = _state.value.activeRoom?.id ?: 0L
        val lastSeen = _state.value.lastMessageId
        // Zero means no active room or no known message; nothing is stored in that case.
        if (roomId > 0L && lastSeen > 0L) {
            ChatSeenStore.setLastSeenMessageId(roomId, lastSeen)
        }
    }
}
