package space.mydev.personalchat.chat

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiRoomUser

class ChatViewModel(
    private val repo: ChatRepository,
    private val _state: MutableStateFlow<ChatUiState>
) : ViewModel() {

    /**
     * Guards against double taps: set before the coroutine starts and reset only when the request
     * finishes.
     */
    private var imageSendInFlight: Boolean = false

    private var voiceSendInFlight: Boolean = false

    fun sendImage(imageBytes: ByteArray, mimeType: String, caption: String = "") {
        if (imageSendInFlight) return
        // Sending needs an active room and permission to view messages; empty payloads are dropped
        // without a message.
        val room = _state.value.activeRoom ?: return
        if (!_state.value.canViewMessages) {
            return
        }
        if (imageBytes.isEmpty()) return

        val text = caption.trim()
        // A recipient forced by the reply target takes precedence over the selected private recipient.
        val forcedRecipient = _state.value.replyForcedRecipientLogin.trim()
        val recipientLogin = if (forcedRecipient.isNotBlank()) {
            forcedRecipient
        } else {
            _state.value.privateRecipientLogin.trim()
        }
        val replyToMessageId = _state.value.replyToMessageId
        // NO_WRAP keeps the Base64 payload on a single line with no inserted newlines.
        val imageB64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
        imageSendInFlight = true

        // sendingImage is cleared in both outcomes below, so the UI indicator cannot be left on.
        _state.value = _state.value.copy(sendingImage = true)
        viewModelScope.launch {
            runCatching { repo.sendImage(room.id, imageB64, mimeType, text, recipientLogin, replyToMessageId) }
                .onSuccess { msg ->
                    appendOutgoingMessage(msg)
                    _state.value = _state.value.copy(sendingImage = false)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        sendingImage = false,
                        infoMessage = userFriendlyError(throwable, "Unable to send image"),
                        infoIsError = true
                    )
                }
            // Cleared after onSuccess/onFailure so a second sendImage call is ignored until the
            // request settles, whether it succeeded or not.
            imageSendInFlight = false
        }
    }

    fun sendVoice(audioBytes: ByteArray, mimeType: String, durationMs: Long) {
        if (voiceSendInFlight) return
        val room = _state.value.activeRoom ?: return
        if (!_state.value.canViewMessages) {
            return
        }
        if (audioBytes.isEmpty()) return
        // Clips under 300 ms or under 1024 bytes are rejected before upload. For example, 250 ms
        // with 5000 bytes fails, and so does 2000 ms with 800 bytes.
        if (durationMs < 300L || audioBytes.size < 1024) {
            _state.value = _state.value.copy(
                infoMessage = "Voice message is too short. Hold record a little longer.",
                infoIsError = true
            )
            return
        }

        val forcedRecipient = _state.value.replyForcedRecipientLogin.trim()
        val recipientLogin = if (forcedRecipient.isNotBlank()) {
            forcedRecipient
        } else {
            _state.value.privateRecipientLogin.trim()
        }
        val replyToMessageId = _state.value.replyToMessageId
        val audioB64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        voiceSendInFlight = true

        _state.value = _state.value.copy(sendingVoice = true)
        viewModelScope.launch {
            runCatching { repo.sendVoice(room.id, audioB64, mimeType, durationMs, recipientLogin, replyToMessageId) }
                .onSuccess { msg ->
                    appendOutgoingMessage(msg)
                    _state.value = _state.value.copy(sendingVoice = false)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        sendingVoice = false,
                        infoMessage = userFriendlyError(throwable, "Unable to send voice"),
                        infoIsError = true
                    )
                }
            voiceSendInFlight = false
        }
    }

    suspend fun loadImageBytes(messageId: Long): ByteArray = repo.loadImageBytes(messageId)

    suspend fun loadVoiceBytes(messageId: Long): ByteArray = repo.loadVoiceBytes(messageId)

    suspend fun transcribeVoice(messageId: Long, force: Boolean = false): String = repo.transcribeVoice(messageId, force)

    fun selectPrivateRecipient(user: ApiRoomUser) {
        val currentLogin = _state.value.currentLoginUsername.trim()
        // Picking yourself as a private recipient is ignored, compared case-insensitively against
        // the current login.
        if (user.loginUsername.equals(currentLogin, ignoreCase = true)) return
        _state.value = _state.value.copy(
            privateRecipientLogin = user.loginUsername,
            privateRecipientName = user.username,
            infoMessage = "",
            infoIsError = false
        )
    }

    fun clearPrivateRecipient() {
        // Returning early when nothing is selected avoids clearing an info message that is
        // unrelated.
        if (_state.value.privateRecipientLogin.isBlank()) return
        _state.value = _state.value.copy(
            privateRecipientLogin = "",
            privateRecipientName = "",
            infoMessage = "",
            infoIsError = false
        )
    }

    fun selectReplyTarget(message: ApiMessage) {
        val snapshot = when {
            !message.deletedAt.isNullOrBlank() -> "[Deleted]"
            message.messageType == "voice" -> "[Voice message]"
            message.messageType == "image" -> "[Image]"
            else -> message.body.orEmpty()
        }.trim().ifBlank { "[Message]" }

        val current = _state.value
        val currentLogin = current.currentLoginUsername.trim()
        val authorLogin = message.loginUsername.orEmpty().trim()
        val recipientLogin = message.recipientLoginUsername.orEmpty().trim()
        // Replies to a private message go back to the other participant.
        val defaultRecipient = if (message.isPrivate == 1) {
            // When the current user wrote the private message, the reply goes to its recipient;
            // otherwise it goes back to the author. Logins are compared case-insensitively.
            if (authorLogin.equals(currentLogin, ignoreCase = true)) recipientLogin else authorLogin
        } else {
            ""
        }
        val defaultRecipientName = if (message.isPrivate == 1) {
            if (authorLogin.equals(currentLogin, ignoreCase = true)) {
                message.recipientUsername.orEmpty()
            } else {
                message.username
            }
        } else {
            ""
        }

        _state.value = current.copy(
            replyToMessageId = message.id,
            replyToUsername = message.username,
            replySnippet = snapshot.take(140),
            replyForcedRecipientLogin = defaultRecipient,
            privateRecipientLogin = if (defaultRecipient.isNotBlank()) defaultRecipient else current.privateRecipientLogin,
            privateRecipientName = if (defaultRecipient.isNotBlank()) defaultRecipientName else current.privateRecipientName,
            infoMessage = "",
            infoIsError = false
        )
    }

    fun clearReplyTarget() {
        // Only the reply fields are reset, so a private recipient set by selectReplyTarget stays
        // selected.
        _state.value = _state.value.copy(
            replyToMessageId = null,
            replyToUsername = "",
            replySnippet = "",
            replyForcedRecipientLogin = ""
        )
    }

    fun markMessagesAsViewed(messageIds: Set<Long>) {
        if (messageIds.isEmpty()) return
        val current = _state.value
        val updated = current.highlightedMessageIds.minus(messageIds)
        // An unchanged size means none of the ids were highlighted, so the state is left as it is
        // and collectors see no new value.
        if (updated.size == current.highlightedMessageIds.size) return

        // Takes the first still-highlighted id in message-list order, or null once every
        // highlighted message has been viewed.
        val firstUnreadId = current.messages.asSequence()
            .map { it.id }
            .firstOrNull { updated.contains(it) }

        _state.value = current.copy(
            highlightedMessageIds = updated,
            firstUnreadMessageId = firstUnreadId
        )
    }

}
