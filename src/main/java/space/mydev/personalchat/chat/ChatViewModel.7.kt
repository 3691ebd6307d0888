package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(private val repo: ChatRepository) : ViewModel() {
    private var pollJob: Job? = null
    private val _state = MutableStateFlow(ChatUiState())

    private fun startPolling() {
        // Cancels any earlier loop first, so at most one polling job is running.
        stopPolling()
        pollJob = viewModelScope.launch {
            while (true) {
                // Poll less often while the websocket connection is healthy.
                val intervalMs = if (isWsHealthy()) 12_000L else 4_000L
                // The delay runs before the first refresh, so nothing is fetched until one full
                // interval has passed; the health check is repeated each pass, so the rate follows
                // connection changes.
                delay(intervalMs)
                // A failed room refresh is swallowed and keeps the previous list, so one bad poll
                // never ends the loop.
                runCatching { repo.refreshRooms() }
                    .onSuccess { refreshedRooms ->
                        _state.value = _state.value.copy(
                            rooms = refreshedRooms
                        )
                    }
                // The active room is read after the room refresh, so messages and users are
                // reloaded for whichever room is open at that moment.
                _state.value.activeRoom?.let { room ->
                    reloadMessages(room.id, reset = false)
                    refreshRoomUsers(room.id)
                }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun deleteMessage(messageId: Long) {
        // Ids of zero or below are ignored with no request and no toast.
        if (messageId <= 0L) return
        viewModelScope.launch {
            runCatching { repo.deleteMessage(messageId) }
                .onSuccess { deleted ->
                    applyDeletedMessageLocally(
                        messageId = deleted.id,
                        deletedAt = deleted.deletedAt.orEmpty(),
                        deletedByUsername = deleted.deletedByUsername.orEmpty()
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        toastMessage = error.message ?: "Unable to delete message",
                        toastIsError = true
                    )
                }
        }
    }

    fun editMessage(messageId: Long, text: String) {
        if (messageId <= 0L) return
        // The trimmed text is both checked and sent, so "  hi " is saved as "hi".
        val normalized = text.trim()
        if (normalized.isBlank()) {
            _state.value = _state.value.copy(toastMessage = "Message cannot be empty.", toastIsError = true)
            return
        }
        viewModelScope.launch {
            runCatching { repo.editMessage(messageId = messageId, text = normalized) }
                .onSuccess { updated ->
                    applyEditedMessageLocally(updated)
                    _state.value = _state.value.copy(toastMessage = "Message updated", toastIsError = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        toastMessage = userFriendlyError(error, "Unable to edit message"),
                        toastIsError = true
                    )
                }
        }
    }

    fun reactMessage(messageId: Long, reaction: String) {
        if (messageId <= 0L) return
        val normalized = reaction.trim()
        // A blank reaction is dropped silently, unlike a blank edit, which shows a toast.
        if (normalized.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.reactMessage(messageId, normalized) }
                .onSuccess { reactions ->
                    applyMessageReactionsLocally(messageId = messageId, reactions = reactions)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        toastMessage = userFriendlyError(error, "Unable to react to message"),
                        toastIsError = true
                    )
                }
        }
    }
}
