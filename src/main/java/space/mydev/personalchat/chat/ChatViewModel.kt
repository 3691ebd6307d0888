/*
 * Holds the chat screen's whole state in one StateFlow and turns user actions into repository
 * calls whose results are copied back into that state. After bootstrap loads the user and rooms,
 * two refresh paths run side by side. One is a polling loop that reloads rooms, messages and room
 * users every few seconds. The other is a websocket whose events schedule short-delayed reloads
 * through the same methods. Switching rooms follows one order: record the old room as seen, clear
 * the per-room fields, reload messages and users, refresh rooms, then resync the socket
 * subscriptions. The socket's state lives in private flags that updateTransportMode folds into
 * transportMode, and ChatSeenStore keeps each room's last seen message id for the unread
 * highlights.
 */
package space.mydev.personalchat.chat

import android.util.Base64
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.UnknownHostException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import retrofit2.HttpException
import space.mydev.personalchat.auth.AppContextHolder
import space.mydev.personalchat.network.ApiClient
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiMessageReaction
import space.mydev.personalchat.network.ApiRoom
import space.mydev.personalchat.network.ApiRoomUser

/**
 * Every change writes a fresh copy of _state.value, built from the value current at that moment.
 * All coroutines run in viewModelScope, so they stop when the ViewModel is cleared.
 */
class ChatViewModel(
    private val repo: ChatRepository
) : ViewModel() {
    /**
     * Starts with loading set, so the UI shows a loading state until bootstrap succeeds or fails.
     */
    private val _state = MutableStateFlow(ChatUiState(loading = true))
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Together with the two fields below, this lets a burst of realtime events share one messages
     * reload; the room id and reset flag build up until the delayed job runs.
     */
    private var deferredMessagesRefreshJob: Job? = null
    private var deferredMessagesReset = false
    private var deferredMessagesRoomId = 0L
    /**
     * Debounce job for room-list refreshes triggered by realtime events; each new event cancels
     * the pending one.
     */
    private var deferredRoomsRefreshJob: Job? = null
    /**
     * Each send kind has its own in-flight flag, so a second tap during a send is ignored. A text
     * send and an image send can still overlap.
     */
    private var imageSendInFlight = false
    private var inviteSuggestJob: Job? = null
    private var pollJob: Job? = null
    private var textSendInFlight = false
    private var voiceSendInFlight = false
    /**
     * wsConnected and wsConnecting together stop startRealtime from opening a second socket while
     * one is open or being set up.
     */
    private var wsConnected = false
    private var wsConnecting = false
    private var wsHeartbeatJob: Job? = null
    /**
     * Time in milliseconds of the last pong, welcome or open. Zero means none, and isWsHealthy
     * treats zero as unhealthy.
     */
    private var wsLastPongAt = 0L
    private var wsPongTimeoutJob: Job? = null
    private var wsReconnectJob: Job? = null
    private var wsSocket: WebSocket? = null
    /**
     * Room currently subscribed on the socket, or 0 for none. It is reset on close, so the next
     * open subscribes again.
     */
    private var wsSubscribedRoomId = 0L
    /**
     * The pong timeout check uses twice this value, so a socket is dropped once no pong has
     * arrived for more than 20 seconds.
     */
    private val wsHeartbeatInterval = 10_000L

// ── Bootstrap ─────────────────────────────────────────────────────────────

    private val bootstrapJob: Job

    init {
        // The job is kept so openRoomFromPush can wait for bootstrap to finish before it changes
        // rooms.
        bootstrapJob = viewModelScope.launch {
            // Any bootstrap failure becomes an error status instead of crashing the coroutine, and
            // loading is cleared in both branches.
            runCatching { repo.bootstrap() }
                .onSuccess { bootstrap ->
                    _state.value = _state.value.copy(
                        loading = false,
                        currentUserId = bootstrap.currentUserId,
                        currentLoginUsername = bootstrap.currentLoginUsername,
                        currentDisplayName = bootstrap.currentDisplayName,
                        currentIsAdmin = bootstrap.currentIsAdmin,
                        rooms = bootstrap.rooms,
                        activeRoom = bootstrap.activeRoom,
                        notice = "",
                        error = false,
                        transportMode = TransportMode.POLLING
                    )
                    // With no active room the user starts in the lobby, and no messages or users
                    // are loaded.
                    if (bootstrap.activeRoom != null) {
                        reloadMessages(bootstrap.activeRoom.id, reset = true)
                        refreshRoomUsers(bootstrap.activeRoom.id)
                    }
                    // Polling starts even when realtime also starts; transportMode begins as
                    // POLLING until the socket reports otherwise.
                    startPolling()
                    // Returns at once if a connection is already open or being set up, so repeated
                    // calls are harmless.
                    startRealtime()
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        loading = false,
                        notice = err.message ?: "Unable to load chat state",
                        error = true
                    )
                }
        }
    }

// ── Composer ──────────────────────────────────────────────────────────────

    fun updateDraft(text: String) {
        // Only stores the raw text; sendMessage trims it when sending.
        _state.value = _state.value.copy(messageText = text)
    }

    /**
     * Success clears the error flag but keeps notice, so a previous message stays visible as
     * non-error.
     */
    fun refreshRooms() {
        viewModelScope.launch {
            // Many methods call this, and so does scheduleRoomsRefresh. Each call launches its own
            // request, so overlapping results land in whichever order they finish.
            runCatching { repo.refreshRooms() }
                .onSuccess { rooms ->
                    _state.value = _state.value.copy(rooms = rooms, error = false)
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(err, "Unable to refresh rooms"),
                        error = true
                    )
                }
        }
    }

    /**
     * On success the new room becomes active through the same reload steps as enterRoom, without a
     * join request.
     */
    fun createRoom(roomName: String, roomKey: String = "", roomIcon: String = "chat", isPrivate: Boolean = false) {
        viewModelScope.launch {
            runCatching { repo.createRoom(roomName, roomKey, roomIcon, isPrivate) }
                .onSuccess { room ->
                    markCurrentRoomAsSeen()
                    // The message list and users of the previous room are cleared so nothing from
                    // it shows in the new one until the reload below fills them.
                    _state.value = _state.value.copy(
                        activeRoom = room,
                        messages = emptyList(),
                        roomUsers = emptyList(),
                        notice = "Room created",
                        error = false
                    )
                    // Reset is needed because the list was just emptied; an incremental load would
                    // only add messages after the old room's last id.
                    reloadMessages(room.id, reset = true)
                    refreshRoomUsers(room.id)
                    refreshRooms()
                    // Runs after the state update, so it sees the new active room and unsubscribes
                    // from the previous one.
                    syncRealtimeSubscriptions()
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(err, "Unable to create room"),
                        error = true
                    )
                }
        }
    }

    fun renameRoom(roomId: Long, roomName: String, roomIcon: String = "chat") {
        // Ids of zero or below return without a request or a notice.
        if (roomId <= 0L) return
        viewModelScope.launch {
            runCatching { repo.updateRoom(roomId, roomName, roomIcon) }
                .onSuccess { updated ->
                    val current = _state.value
                    // Rooms are matched by id; if the updated room is not in the list, the list
                    // stays the same.
                    val nextRooms = current.rooms.map { room ->
                        if (room.id == updated.id) updated else room
                    }
                    // The active room is only replaced when it is the room that was renamed, so
                    // another open room keeps its object.
                    val nextActive = if (current.activeRoom?.id == updated.id) updated else current.activeRoom
                    _state.value = current.copy(
                        rooms = nextRooms,
                        activeRoom = nextActive,
                        notice = "Room updated",
                        error = false
                    )
                }
                .onFailure { err ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(err, "Unable to update room"),
                        error = true
                    )
                }
        }
    }


    fun deleteRoom(roomId: Long) {
        if (roomId <= 0L) return
        viewModelScope.launch {
            runCatching { repo.deleteRoom(roomId) }
                .onSuccess {
                    // Computed before the copy below, because the copy may null out activeRoom.
                    val deletedActive = _state.value.activeRoom?.id == roomId
                    _state.value = _state.value.copy(
                        rooms = _state.value.rooms.filterNot { it.id == roomId },
                        activeRoom = if (deletedActive) null else _state.value.activeRoom,
                        messages = if (deletedActive) emptyList() else _state.value.messages,
                        roomUsers = if (deletedActive) emptyList() else _state.value.roomUsers,
                        notice = "Room deleted",
                        error = false
                    )
                    refreshRooms()
                    // Subscriptions are only resynced when the active room was removed, which
                    // sends unsubscribe_room for it.
                    if (deletedActive) syncRealtimeSubscriptions()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(e, "Unable to delete room"),
                        error = true
                    )
                }
        }
    }

    fun setRoomBlocked(roomId: Long, blocked: Boolean) {
        if (roomId <= 0L) return
        // The admin check is local; non-admins return silently with no notice.
        if (!_state.value.currentIsAdmin) return
        viewModelScope.launch {
            runCatching { repo.blockRoom(roomId, blocked) }
                .onSuccess { updated ->
                    _state.value = _state.value.copy(
                        rooms = _state.value.rooms.map { if (it.id == updated.id) updated else it },
                        activeRoom = if (_state.value.activeRoom?.id == roomId) updated else _state.value.activeRoom,
                        notice = if (blocked) "Room blocked" else "Room unblocked",
                        error = false
                    )
                    // The local swap shows the change at once, and the server list then replaces
                    // it.
                    refreshRooms()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(e, "Unable to change room block status"),
                        error = true
                    )
                }
        }
    }

    fun inviteRoomUser(query: String) {
        val roomId = _state.value.activeRoom?.id ?: return
        if (roomId <= 0L) return
        // The query is trimmed first, so "  bob " is sent as "bob" and an all-space query sends
        // nothing.
        val value = query.trim()
        if (value.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.inviteRoomUser(roomId, value) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        inviteSuggestions = emptyList(),
                        notice = "User invited",
                        error = false
                    )
                    // Room users are reloaded so the invited user appears in the active room's
                    // list.
                    refreshRoomUsers(roomId)
                    refreshRooms()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(e, "Unable to invite user"),
                        error = true
                    )
                }
        }
    }

    fun loadInviteSuggestions(query: String) {
        val roomId = _state.value.activeRoom?.id ?: return
        if (roomId <= 0L) return
        val q = query.trim()
        // Cancelled before the blank check, so a pending lookup for older text cannot fill
        // suggestions after the field is cleared.
        inviteSuggestJob?.cancel()
        if (q.isBlank()) {
            _state.value = _state.value.copy(inviteSuggestions = emptyList())
            return
        }
        // Each keystroke cancels the previous job during its delay. Typing "a" then "al" within
        // 160 ms sends only one request, for "al". Failures clear the suggestions without a
        // notice.
        inviteSuggestJob = viewModelScope.launch {
            // Debounce typing before asking for suggestions
            delay(160)
            runCatching { repo.suggestRoomInviteUsers(roomId, q) }
                .onSuccess { _state.value = _state.value.copy(inviteSuggestions = it) }
                .onFailure { _state.value = _state.value.copy(inviteSuggestions = emptyList()) }
        }
    }


    fun revokeRoomInvite(userId: Long) {
        // A missing active room falls back to 0, which the combined check below rejects.
        val roomId = _state.value.activeRoom?.id ?: 0L
        if (roomId <= 0L || userId <= 0L) return
        viewModelScope.launch {
            val result = runCatching { repo.revokeRoomInvite(roomId, userId) }
            // A Result is either success or failure, so only one of the two blocks below changes
            // the state.
            if (result.isSuccess) {
                _state.value = _state.value.copy(
                    notice = "Invite revoked",
                    error = false,
                )
                refreshRoomUsers(roomId)
                refreshRooms()
            }
            result.exceptionOrNull()?.let { error ->
                _state.value = _state.value.copy(
                    notice = userFriendlyError(error, "Unable to revoke invite"),
                    error = true,
                )
            }
        }
    }

    fun updateNickname(displayName: String) {
        viewModelScope.launch {
            val result = runCatching { repo.updateNickname(displayName.trim()) }
            if (result.isSuccess) {
                // The name returned by the repository is shown, trimmed. A blank result means the
                // nickname was reset.
                val saved = result.getOrThrow().trim()
                _state.value = _state.value.copy(
                    currentDisplayName = saved,
                    notice = if (saved.isBlank()) "Nickname reset" else "Nickname updated",
                    error = false,
                )
            }
            result.exceptionOrNull()?.let { error ->
                _state.value = _state.value.copy(
                    notice = userFriendlyError(error, "Unable to update nickname"),
                    error = true,
                )
            }
        }
    }

    fun refreshAdminPanel() {
        if (!_state.value.currentIsAdmin) return
        // Raised synchronously, so the admin UI shows the busy state before either request starts.
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            // The two requests run one after the other, and a failure of one does not stop the
            // other.
            val users = runCatching { repo.adminUsers() }
            val invites = runCatching { repo.adminInvites() }
            // The users error takes precedence. If both succeed, notice becomes empty and error
            // false, clearing any earlier notice.
            val error = users.exceptionOrNull() ?: invites.exceptionOrNull()
            _state.value = _state.value.copy(
                adminUsers = users.getOrDefault(emptyList()),
                adminInvites = invites.getOrDefault(emptyList()),
                adminLoading = false,
                notice = error?.message.orEmpty(),
                error = error != null,
            )
        }
    }

    fun adminCreateUser(username: String, password: String, isAdmin: Boolean) {
        if (!_state.value.currentIsAdmin) return
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminUserCreate(username, password, isAdmin) }
                .onSuccess {
                    // The success path leaves adminLoading to refreshAdminPanel, which lowers it
                    // after reloading users and invites.
                    refreshAdminPanel()
                    _state.value = _state.value.copy(notice = "User created", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(adminLoading = false, notice = error.message ?: "Unable to create user", error = true)
                }
        }
    }


    fun adminUpdateUser(id: Long, username: String, password: String, isAdmin: Boolean) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        // adminLoading is raised before launching so the UI reflects the busy state at once.
        // Only the failure branch lowers it here.
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminUserUpdate(id, username, password, isAdmin) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(notice = "User updated", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminLoading = false,
                        notice = error.message ?: "Unable to update user",
                        error = true
                    )
                }
        }
    }

    /**
     * Same pattern as the other admin actions: check admin and id, raise adminLoading, then either
     * reload through refreshAdminPanel or lower the flag with an error notice.
     */
    fun adminDeleteUser(id: Long) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminUserDelete(id) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(notice = "User deleted", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminLoading = false,
                        notice = error.message ?: "Unable to delete user",
                        error = true
                    )
                }
        }
    }

    fun adminCreateInvite(code: String) {
        if (!_state.value.currentIsAdmin) return
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminInviteCreate(code) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(notice = "Invite created", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminLoading = false,
                        notice = error.message ?: "Unable to create invite",
                        error = true
                    )
                }
        }
    }

    fun adminRevokeInvite(id: Long) {
        if (!_state.value.currentIsAdmin || id <= 0L) return
        _state.value = _state.value.copy(adminLoading = true)
        viewModelScope.launch {
            runCatching { repo.adminInviteRevoke(id) }
                .onSuccess {
                    refreshAdminPanel()
                    _state.value = _state.value.copy(notice = "Invite revoked", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        adminLoading = false,
                        notice = error.message ?: "Unable to revoke invite",
                        error = true
                    )
                }
        }
    }
    fun enterRoom(room: ApiRoom, password: String) {
        viewModelScope.launch {
            runCatching {
                // The current room id, or 0 in the lobby, is read inside the coroutine and sent
                // with the target room and password.
                val active = _state.value.activeRoom?.id ?: 0L
                repo.joinRoom(room.id, active, password)
            }.onSuccess { joined ->
                markCurrentRoomAsSeen()
                // Every per-room field is cleared, including the reply target, private recipient,
                // unread marks and lastMessageId. Nothing from the previous room can carry over
                // into the new one.
                _state.value = _state.value.copy(
                    activeRoom = joined,
                    roomUsers = emptyList(),
                    privateRecipientLogin = "",
                    replyToMessageId = null,
                    replyForcedRecipientLogin = "",
                    replyToPreview = "",
                    messages = emptyList(),
                    lastMessageId = 0L,
                    justSentMessageId = null,
                    highlightedMessageIds = emptySet(),
                    firstUnreadMessageId = null,
                    notice = "",
                    error = false,
                )
                reloadMessages(joined.id, reset = true)
                refreshRoomUsers(joined.id)
                refreshRooms()
                syncRealtimeSubscriptions()
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    notice = e.message ?: "Unable to enter room",
                    error = true,
                )
            }
        }
    }

    fun openRoomFromPush(roomId: Long) {
        if (roomId <= 0L) return
        viewModelScope.launch {
            // Bootstrap sets the rooms, active room and notice, so it must not land after this.
            bootstrapJob.join()
            // A failed fetch becomes an empty list. The room then counts as unavailable and the
            // current rooms list is kept.
            val roomsSnapshot = runCatching { repo.refreshRooms() }.getOrNull().orEmpty()
            if (roomsSnapshot.isNotEmpty()) {
                _state.value = _state.value.copy(rooms = roomsSnapshot)
            }
            // The room must be in the fresh list; a push for a room the user no longer sees shows
            // an error notice.
            val target = roomsSnapshot.firstOrNull { it.id == roomId }
            if (target == null) {
                _state.value = _state.value.copy(
                    notice = "Room from notification is unavailable",
                    error = true,
                )
                return@launch
            }
            // Entered with an empty password; enterRoom launches its own coroutine and handles
            // join failures.
            enterRoom(target, password = "")
        }
    }

    fun leaveToLobby() {
        // In the lobby there is nothing to leave on the server, so only local fields are cleared
        // and subscriptions resynced.
        val current = _state.value.activeRoom ?: run {
            _state.value = _state.value.copy(
                activeRoom = null,
                roomUsers = emptyList(),
                privateRecipientLogin = "",
                replyToMessageId = null,
                replyForcedRecipientLogin = "",
                replyToPreview = "",
                messages = emptyList(),
                lastMessageId = 0L,
            )
            syncRealtimeSubscriptions()
            return
        }
        viewModelScope.launch {
            // With an active room, local state is cleared only after the server confirms the
            // leave; on failure the user stays in the room.
            runCatching { repo.leaveRoom(current.id) }
                .onSuccess {
                    // Records the room as seen while activeRoom and lastMessageId still describe
                    // it.
                    markCurrentRoomAsSeen()
                    _state.value = _state.value.copy(
                        activeRoom = null,
                        roomUsers = emptyList(),
                        privateRecipientLogin = "",
                        replyToMessageId = null,
                        replyForcedRecipientLogin = "",
                        replyToPreview = "",
                        messages = emptyList(),
                        lastMessageId = 0L,
                        justSentMessageId = null,
                        highlightedMessageIds = emptySet(),
                        firstUnreadMessageId = null,
                        notice = "",
                        error = false,
                    )
                    refreshRooms()
                    syncRealtimeSubscriptions()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        notice = e.message ?: "Unable to leave room",
                        error = true,
                    )
                }
        }
    }

    fun sendMessage() {
        // Guards in order: a send already running, no active room, no permission to view messages,
        // and a draft that trims to empty. Each returns silently.
        if (textSendInFlight) return
        val room = _state.value.activeRoom ?: return
        if (!_state.value.canViewMessages) return
        val text = _state.value.messageText.trim()
        if (text.isEmpty()) return
        // A recipient forced by the replied-to message takes precedence over the private recipient.
        val forcedRecipient = _state.value.replyForcedRecipientLogin.trim()
        val recipient = if (forcedRecipient.isNotBlank()) {
            forcedRecipient
        } else {
            _state.value.privateRecipientLogin.trim()
        }
        val replyToMessageId = _state.value.replyToMessageId
        // Set synchronously before launching, so a second call in the same frame returns at the
        // first guard.
        textSendInFlight = true
        _state.value = _state.value.copy(isSendingMessage = true)

        viewModelScope.launch {
            runCatching {
                // On success distinctBy keeps the first copy of an id. If a poll already added the
                // message, the polled copy stays and the draft and reply fields are cleared.
                repo.sendMessage(
                    roomId = room.id,
                    text = text,
                    recipientUsername = recipient,
                    replyToMessageId = replyToMessageId,
                )
            }.onSuccess { sent ->
                _state.value = _state.value.copy(
                    messages = (_state.value.messages + sent).distinctBy { it.id },
                    justSentMessageId = sent.id,
                    messageText = "",
                    replyToMessageId = null,
                    replyToPreview = "",
                    replyForcedRecipientLogin = "",
                    highlightedMessageIds = _state.value.highlightedMessageIds - sent.id,
                    firstUnreadMessageId = _state.value.firstUnreadMessageId
                        ?.takeIf { it != sent.id },
                    notice = "",
                    error = false,
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    notice = userFriendlyError(e, "Unable to send message"),
                    error = true,
                )
            }

            // Runs after either branch, because runCatching turns failures into a Result instead
            // of throwing.
            textSendInFlight = false
            _state.value = _state.value.copy(isSendingMessage = false)
        }
    }


    fun sendImage(imageBytes: ByteArray, mimeType: String, caption: String = "") {
        if (imageSendInFlight) return
        val room = _state.value.activeRoom ?: return
        if (!_state.value.canViewMessages) {
            return
        }
        // Empty image data returns without a notice.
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
        // NO_WRAP gives one line of Base64 without line breaks; encoding happens on the calling
        // thread before the request.
        val imageB64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
        imageSendInFlight = true

        // isSendingImage is cleared in both outcomes below, so the UI indicator cannot be left on.
        _state.value = _state.value.copy(isSendingImage = true)
        viewModelScope.launch {
            runCatching { repo.sendImage(room.id, imageB64, mimeType, text, recipientLogin, replyToMessageId) }
                .onSuccess { msg ->
                    appendOutgoingMessage(msg)
                    _state.value = _state.value.copy(isSendingImage = false)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        isSendingImage = false,
                        notice = userFriendlyError(throwable, "Unable to send image"),
                        error = true
                    )
                }
            // Cleared after either outcome, so the next image can be sent.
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
        // Recordings under 300 ms or under 1024 bytes are rejected with a notice. A 250 ms clip or
        // a 900-byte file never reaches the repository.
        if (durationMs < 300L || audioBytes.size < 1024) {
            _state.value = _state.value.copy(
                notice = "Voice message is too short. Hold record a little longer.",
                error = true
            )
            return
        }

        // Same recipient rule as text and image: the reply target's forced recipient wins over the
        // chosen private recipient.
        val forcedRecipient = _state.value.replyForcedRecipientLogin.trim()
        val recipientLogin = if (forcedRecipient.isNotBlank()) {
            forcedRecipient
        } else {
            _state.value.privateRecipientLogin.trim()
        }
        val replyToMessageId = _state.value.replyToMessageId
        val audioB64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        voiceSendInFlight = true

        _state.value = _state.value.copy(isSendingVoice = true)
        viewModelScope.launch {
            runCatching { repo.sendVoice(room.id, audioB64, mimeType, durationMs, recipientLogin, replyToMessageId) }
                .onSuccess { msg ->
                    appendOutgoingMessage(msg)
                    _state.value = _state.value.copy(isSendingVoice = false)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        isSendingVoice = false,
                        notice = userFriendlyError(throwable, "Unable to send voice"),
                        error = true
                    )
                }
            voiceSendInFlight = false
        }
    }

    /**
     * These loaders pass straight to the repository; errors reach the caller instead of becoming a
     * notice.
     */
    suspend fun loadImageBytes(messageId: Long): ByteArray = repo.loadImageBytes(messageId)

    suspend fun loadVoiceBytes(messageId: Long): ByteArray = repo.loadVoiceBytes(messageId)

    suspend fun transcribeVoice(messageId: Long, force: Boolean = false): String = repo.transcribeVoice(messageId, force)

    fun selectPrivateRecipient(user: ApiRoomUser) {
        val currentLogin = _state.value.currentLoginUsername.trim()
        // Choosing oneself is ignored; logins are compared ignoring case.
        if (user.loginUsername.equals(currentLogin, ignoreCase = true)) return
        _state.value = _state.value.copy(
            privateRecipientLogin = user.loginUsername,
            privateRecipientName = user.username,
            notice = "",
            error = false
        )
    }

    fun clearPrivateRecipient() {
        // Does nothing when no recipient is set, so an existing notice is not cleared needlessly.
        if (_state.value.privateRecipientLogin.isBlank()) return
        _state.value = _state.value.copy(
            privateRecipientLogin = "",
            privateRecipientName = "",
            notice = "",
            error = false
        )
    }

    fun selectReplyTarget(message: ApiMessage) {
        val snapshot = when {
            // A deleted message shows "[Deleted]" even if it was an image or voice. A blank text
            // body becomes "[Message]" through the fallback below.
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
            // If "ann" wrote a private message to "bob" and ann is replying, the reply goes to
            // bob; if bob wrote it, it goes to bob as author.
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

        // The preview is cut to 140 characters. For a public message the forced recipient is
        // cleared, but any private recipient chosen before is kept.
        _state.value = current.copy(
            replyToMessageId = message.id,
            replyToUsername = message.username,
            replyToPreview = snapshot.take(140),
            replyForcedRecipientLogin = defaultRecipient,
            privateRecipientLogin = if (defaultRecipient.isNotBlank()) defaultRecipient else current.privateRecipientLogin,
            privateRecipientName = if (defaultRecipient.isNotBlank()) defaultRecipientName else current.privateRecipientName,
            notice = "",
            error = false
        )
    }

    fun clearReplyTarget() {
        // Only reply fields are cleared; a private recipient set by selectReplyTarget stays
        // selected.
        _state.value = _state.value.copy(
            replyToMessageId = null,
            replyToUsername = "",
            replyToPreview = "",
            replyForcedRecipientLogin = ""
        )
    }

    fun markMessagesAsViewed(messageIds: Set<Long>) {
        if (messageIds.isEmpty()) return
        val current = _state.value
        val updated = current.highlightedMessageIds.minus(messageIds)
        // If none of the ids were highlighted the set size is unchanged and nothing is written.
        if (updated.size == current.highlightedMessageIds.size) return

        // The first unread id is taken in list order. Highlighted {5, 7, 9} minus viewed {5}
        // leaves {7, 9}, and the first of those in the list becomes the first unread.
        val firstUnreadId = current.messages.asSequence()
            .map { it.id }
            .firstOrNull { updated.contains(it) }

        _state.value = current.copy(
            highlightedMessageIds = updated,
            firstUnreadMessageId = firstUnreadId
        )
    }


    private fun startPolling() {
        // Cancels any earlier loop first, so only one polling loop runs.
        stopPolling()
        pollJob = viewModelScope.launch {
            while (true) {
                // Poll less often while the websocket connection is healthy.
                val intervalMs = if (isWsHealthy()) 12_000L else 4_000L
                // The delay comes first, so the first poll does not repeat the loads bootstrap has
                // just started.
                delay(intervalMs)
                // Failures are ignored here; the next pass tries again.
                runCatching { repo.refreshRooms() }
                    .onSuccess { refreshedRooms ->
                        _state.value = _state.value.copy(
                            rooms = refreshedRooms
                        )
                    }
                // Both calls launch their own coroutines, so the loop goes on without waiting for
                // them.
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
        // Ids of zero or below are ignored with no request and no notice.
        if (messageId <= 0L) return
        viewModelScope.launch {
            // The server's deleted message supplies the id and deletion fields applied to the
            // local copy.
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
                        notice = error.message ?: "Unable to delete message",
                        error = true
                    )
                }
        }
    }

    fun editMessage(messageId: Long, text: String) {
        if (messageId <= 0L) return
        val normalized = text.trim()
        // A blank edit is rejected locally with a notice and sends no request.
        if (normalized.isBlank()) {
            _state.value = _state.value.copy(notice = "Message cannot be empty.", error = true)
            return
        }
        viewModelScope.launch {
            runCatching { repo.editMessage(messageId = messageId, message = normalized) }
                .onSuccess { updated ->
                    applyEditedMessageLocally(updated)
                    _state.value = _state.value.copy(notice = "Message updated", error = false)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(error, "Unable to edit message"),
                        error = true
                    )
                }
        }
    }

    fun reactMessage(messageId: Long, reaction: String) {
        if (messageId <= 0L) return
        val normalized = reaction.trim()
        // A blank reaction is dropped silently, unlike a blank edit, which shows an error notice.
        if (normalized.isBlank()) return
        viewModelScope.launch {
            // The server returns the message's full reaction list, which replaces the local one.
            runCatching { repo.reactMessage(messageId, normalized) }
                .onSuccess { reactions ->
                    applyMessageReactionsLocally(messageId = messageId, reactions = reactions)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        notice = userFriendlyError(error, "Unable to react to message"),
                        error = true
                    )
                }
        }
    }

    private fun startRealtime() {
        // Returns while a socket is connecting or connected; wsConnecting is set at once so a
        // second call also returns.
        if (wsConnecting || wsConnected) return
        wsConnecting = true
        updateTransportMode()
        viewModelScope.launch {
            // A failed auth request clears the connecting state and retries through
            // scheduleRealtimeReconnect.
            val auth = try {
                repo.wsAuth()
            } catch (_: Throwable) {
                wsConnecting = false
                updateTransportMode()
                scheduleRealtimeReconnect()
                return@launch
            }

            val base = auth.wsUrl?.trim().orEmpty()
            val token = auth.token.orEmpty()
            // If the server reports realtime off or gives no URL or token, no retry is scheduled
            // and the app keeps polling only.
            if (!auth.ok || !auth.enabled || base.isEmpty() || token.isBlank()) {
                wsConnecting = false
                updateTransportMode()
                return@launch
            }

            val sep = if (base.contains("?")) "&" else "?"
            val url = base + sep + "token=" + token
            val req = Request.Builder().url(url).build()
            // Open and close callbacks call the handlers directly, while each text message is
            // handled in a new coroutine in viewModelScope.
            wsSocket = ApiClient.wsClient.newWebSocket(
                req,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        handleWsOpen(webSocket)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        viewModelScope.launch { handleWsMessage(text) }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        handleWsClosed()
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        handleWsClosed()
                    }
                },
            )
        }
    }

    /**
     * Cancels the reconnect, heartbeat and pong timers, resets every socket flag, and closes with
     * the normal close code 1000.
     */
    private fun stopRealtime() {
        wsReconnectJob?.cancel()
        wsReconnectJob = null
        wsHeartbeatJob?.cancel()
        wsHeartbeatJob = null
        wsPongTimeoutJob?.cancel()
        wsPongTimeoutJob = null
        wsConnected = false
        wsConnecting = false
        wsSubscribedRoomId = 0L
        wsLastPongAt = 0L
        wsSocket?.close(1000, "bye")
        wsSocket = null
        updateTransportMode()
    }

    private fun handleWsOpen(webSocket: WebSocket) {
        wsSocket = webSocket
        wsConnected = true
        wsConnecting = false
        // Counting the open as a pong makes the socket healthy at once, so transportMode becomes
        // WS and polling slows down.
        wsLastPongAt = System.currentTimeMillis()
        updateTransportMode()
        startHeartbeat()
        // Subscribes to the lobby and the active room on the new connection.
        syncRealtimeSubscriptions()
    }

    /**
     * Clears every socket field and timer, then schedules a reconnect; both close and failure come
     * here.
     */
    private fun handleWsClosed() {
        wsConnected = false
        wsConnecting = false
        wsSubscribedRoomId = 0L
        wsLastPongAt = 0L
        wsHeartbeatJob?.cancel()
        wsHeartbeatJob = null
        wsPongTimeoutJob?.cancel()
        wsPongTimeoutJob = null
        wsSocket = null
        updateTransportMode()
        scheduleRealtimeReconnect()
    }

    private fun startHeartbeat() {
        wsHeartbeatJob?.cancel()
        // Every 10 seconds a ping is sent, followed by a check 5 seconds later. With the last pong
        // at 0 s, the checks at 15 s and 25 s see 15 s and 25 s of silence. The second exceeds 20
        // s, so the socket is closed and handled as lost.
        wsHeartbeatJob = viewModelScope.launch {
            while (wsConnected && wsSocket != null) {
                delay(wsHeartbeatInterval)
                val payload = JSONObject()
                    .put("type", "ping")
                    .put("ts", System.currentTimeMillis())
                    .toString()
                sendRealtimePacket(payload)
                // Each new ping cancels the previous check, so at most one timeout check is
                // pending.
                wsPongTimeoutJob?.cancel()
                // Reconnect when no pong arrived in time
                wsPongTimeoutJob = viewModelScope.launch {
                    delay(5_000L)
                    val staleMs = System.currentTimeMillis() - wsLastPongAt
                    if (staleMs > wsHeartbeatInterval * 2) {
                        wsConnected = false
                        wsSocket?.close(1001, "pong timeout")
                        handleWsClosed()
                    }
                }
            }
        }
    }

    private fun scheduleRealtimeReconnect() {
        // At most one reconnect is pending at a time; extra requests while it waits are ignored.
        if (wsReconnectJob != null) return
        wsReconnectJob = viewModelScope.launch {
            delay(2_000)
            // Cleared before startRealtime, so a failure inside that call can schedule the next
            // attempt.
            wsReconnectJob = null
            startRealtime()
        }
    }

    private fun syncRealtimeSubscriptions() {
        if (!wsConnected || wsSocket == null) return
        // The lobby subscription is sent on every sync, whatever room is open.
        sendRealtimePacket(JSONObject().put("type", "subscribe_lobby").toString())
        val activeRoomNow = _state.value.activeRoom?.id ?: 0L
        // Subscribed to room 3 with room 5 open: room 3 is unsubscribed here and room 5 subscribed
        // below. In the lobby only the unsubscribe is sent.
        if (wsSubscribedRoomId > 0L && wsSubscribedRoomId != activeRoomNow) {
            sendRealtimePacket(
                JSONObject()
                    .put("type", "unsubscribe_room")
                    .put("room_id", wsSubscribedRoomId)
                    .toString()
            )
            wsSubscribedRoomId = 0L
        }
        if (activeRoomNow > 0L && wsSubscribedRoomId != activeRoomNow) {
            sendRealtimePacket(
                JSONObject()
                    .put("type", "subscribe_room")
                    .put("room_id", activeRoomNow)
                    .toString()
            )
            wsSubscribedRoomId = activeRoomNow
        }
    }

    private fun sendRealtimePacket(packet: String) {
        // Send errors are dropped, and a null socket sends nothing.
        runCatching { wsSocket?.send(packet) }
    }

    private suspend fun handleWsMessage(text: String) {
        // Text that is not JSON is ignored, and so are unknown packet types.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (obj.optString("type")) {
            "event" -> handleRealtimeEvent(obj)
            "pong" -> {
                wsLastPongAt = System.currentTimeMillis()
                updateTransportMode()
            }
            "welcome" -> {
                wsLastPongAt = System.currentTimeMillis()
                updateTransportMode()
                // A welcome counts as a pong and resends the subscriptions.
                syncRealtimeSubscriptions()
            }
        }
    }

    private fun handleRealtimeEvent(packet: JSONObject) {
        val eventType = packet.optString("event_type")
        val payloadRoomId = packet.optLong("room_id", 0L)
        val activeRoomId = _state.value.activeRoom?.id ?: 0L
        when (eventType) {
            "room_presence_changed" -> {
                scheduleRoomsRefresh()
                // Presence changes always refresh the rooms list, and also refresh messages and
                // users when they concern the open room.
                if (payloadRoomId > 0L && payloadRoomId == activeRoomId) {
                    scheduleMessagesRefresh(payloadRoomId, reset = false)
                    scheduleRoomUsersRefresh(payloadRoomId)
                }
            }
            "message_created", "message_edited", "message_deleted", "message_reaction" -> {
                val shouldReloadMessages = payloadRoomId > 0L && payloadRoomId == activeRoomId
                if (shouldReloadMessages) {
                    // New messages are fetched incrementally. Edits, deletions and reactions
                    // change messages already loaded, which a fetch after lastMessageId would
                    // miss, so those reload from the start.
                    scheduleMessagesRefresh(payloadRoomId, reset = eventType != "message_created")
                } else if (eventType == "message_created") {
                    // A new message in another room only refreshes the rooms list.
                    scheduleRoomsRefresh()
                }
            }
            "rooms_changed" -> scheduleRoomsRefresh()
        }
    }

    private fun scheduleRoomsRefresh() {
        deferredRoomsRefreshJob?.cancel()
        deferredRoomsRefreshJob = viewModelScope.launch {
            delay(250)
            refreshRooms()
        }
    }

    private fun scheduleMessagesRefresh(roomId: Long, reset: Boolean) {
        if (roomId <= 0L) return
        deferredMessagesRoomId = roomId
        // The reset flag builds up within a burst: a message_created followed by a message_edited
        // within 180 ms gives one reload with reset true. The last room id wins.
        deferredMessagesReset = deferredMessagesReset || reset
        deferredMessagesRefreshJob?.cancel()
        deferredMessagesRefreshJob = viewModelScope.launch {
            delay(180)
            val targetRoom = deferredMessagesRoomId
            val shouldReset = deferredMessagesReset
            // Cleared before reloading, so the next burst starts with no reset.
            deferredMessagesRoomId = 0L
            deferredMessagesReset = false
            reloadMessages(targetRoom, reset = shouldReset)
        }
    }

    private fun scheduleRoomUsersRefresh(roomId: Long) {
        if (roomId <= 0L) return
        // Not debounced; each call launches its own delayed users reload.
        viewModelScope.launch {
            delay(200)
            refreshRoomUsers(roomId)
        }
    }

    // Healthy only while connected and a pong arrived within the last 15 seconds.
    private fun isWsHealthy(): Boolean {
        if (!wsConnected) return false
        if (wsLastPongAt <= 0L) return false
        return System.currentTimeMillis() - wsLastPongAt <= 15_000L
    }

    private fun updateTransportMode() {
        // Health is checked first, so a connected socket with a recent pong shows WS even if
        // wsConnecting were still set.
        val mode = when {
            isWsHealthy() -> TransportMode.WS
            wsConnecting -> TransportMode.CONNECTING
            // Connected without a recent pong counts as polling.
            wsConnected -> TransportMode.POLLING
            else -> TransportMode.POLLING
        }
        // The state is written only when the mode differs from the current one.
        if (_state.value.transportMode != mode) {
            _state.value = _state.value.copy(transportMode = mode)
        }
    }

    private fun reloadMessages(roomId: Long, reset: Boolean) {
        viewModelScope.launch {
            try {
                // A reset loads the room from the start and replaces the list; otherwise only
                // messages after the last known id are fetched and appended.
                val payload = repo.loadMessages(roomId, if (reset) 0L else _state.value.lastMessageId)
                val current = _state.value
                // A page for a room that is no longer open is dropped.
                if (current.activeRoom?.id != roomId) return@launch
                val messages = if (reset) {
                    payload.messages
                } else {
                    (current.messages + payload.messages).distinctBy { it.id }.sortedBy { it.id }
                }
                // Only fetched messages move the last id, so others' messages older than an own
                // send are still fetched. An empty result keeps the previous last message id
                // instead of dropping it to zero.
                val lastId = payload.messages.maxOfOrNull { it.id } ?: current.lastMessageId
                // Other users' messages newer than the last one seen in this room are marked new
                // until markMessagesAsViewed clears them.
                val lastSeenId = ChatSeenStore.getLastSeenMessageId(roomId)
                // A reset keeps the marks of messages still in the list; entering a room clears them.
                val highlighted = current.highlightedMessageIds.intersect(messages.map { it.id }.toSet()) +
                    payload.messages.filter { it.userId != current.currentUserId && it.id > lastSeenId }.map { it.id }
                pushToast("Loaded messages for room $roomId")
                _state.value = current.copy(
                    messages = messages,
                    lastMessageId = lastId,
                    canViewMessages = payload.canViewMessages,
                    highlightedMessageIds = highlighted,
                    firstUnreadMessageId = messages.firstOrNull { it.id in highlighted }?.id
                )
                // Runs after the highlights were computed from the previous seen id, then stores
                // the new lastMessageId as seen.
                markCurrentRoomAsSeen()
            } catch (_: Throwable) {
                // Any failure shows a toast only; the state, notice and error flag stay as they
                // were.
                pushToast("Could not load messages.")
            }
        }
    }

    private fun pushToast(text: String) {
        // Uses the application context from AppContextHolder.
        Toast.makeText(AppContextHolder.appContext, text, Toast.LENGTH_SHORT).show()
    }

    private fun refreshRoomUsers(roomId: Long) {
        viewModelScope.launch {
            // Failures are ignored with no notice; the next poll or event retries.
            runCatching { repo.loadRoomUsers(roomId) }
                .onSuccess { users ->
                    // A list for a room that is no longer open is dropped.
                    if (_state.value.activeRoom?.id != roomId) return@onSuccess
                    val myLogin = _state.value.currentLoginUsername.trim()
                    // The current user is removed from the list, compared by login ignoring case.
                    val otherUsers = users.filter { user ->
                        !user.loginUsername.equals(myLogin, ignoreCase = true)
                    }
                    val activePrivate = _state.value.privateRecipientLogin
                    // A private recipient who left the room is cleared, and a remaining one gets a
                    // fresh display name from the new list.
                    val stillAvailable = otherUsers.any { user ->
                        user.loginUsername.equals(activePrivate, ignoreCase = true)
                    }
                    _state.value = _state.value.copy(
                        roomUsers = otherUsers,
                        privateRecipientLogin = if (stillAvailable) activePrivate else "",
                        privateRecipientName = if (stillAvailable) {
                            otherUsers.firstOrNull { it.loginUsername.equals(activePrivate, ignoreCase = true) }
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
        // Shared by image and voice sends. It clears the draft and reply fields, adds the message
        // unless its id is already present, and removes it from the unread marks; callers clear
        // their own sending flags.
        _state.value = _state.value.copy(
            messageText = "",
            replyToMessageId = null,
            replyToUsername = "",
            replyToPreview = "",
            replyForcedRecipientLogin = "",
            messages = (_state.value.messages + msg).distinctBy { it.id },
            justSentMessageId = msg.id,
            highlightedMessageIds = _state.value.highlightedMessageIds - msg.id,
            firstUnreadMessageId = _state.value.firstUnreadMessageId?.takeIf { it != msg.id },
            notice = "",
        )
    }

    private fun userFriendlyError(error: Throwable, fallback: String): String {
        // Walks to the deepest cause, so an exception wrapping an UnknownHostException still gives
        // the DNS message.
        val root = generateSequence(error) { it.cause }.lastOrNull() ?: error
        if (root is UnknownHostException) {
            return "No connection to server (DNS). Check internet/DNS settings."
        }

        if (error is HttpException) {
            // The error body is read once, and a failed read counts as empty.
            val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
            val parsed = if (body.isNotBlank()) {
                // A JSON body such as one with an error field gives that text, which takes
                // precedence over the status-code messages below.
                runCatching { JSONObject(body).optString("error").trim() }.getOrNull().orEmpty()
            } else {
                ""
            }
            if (parsed.isNotBlank()) return parsed

            // Without a parsed message, 403, 404 and 422 get fixed texts; other codes use the
            // exception message or the fallback.
            return when (error.code()) {
                403 -> "Access denied."
                404 -> "Requested entity not found."
                422 -> "Validation failed."
                else -> error.message ?: fallback
            }
        }

        return error.message ?: fallback
    }

    // A deleted message loses its text.
    private fun applyDeletedMessageLocally(messageId: Long, deletedAt: String, deletedByUsername: String) {
        // Blank server values keep the local deletedAt and deletedByUsername; an id not in the
        // list changes nothing.
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id != messageId) return@map msg
                msg.copy(
                    body = "",
                    deletedAt = deletedAt.ifBlank { msg.deletedAt },
                    deletedByUsername = deletedByUsername.ifBlank { msg.deletedByUsername },
                )
            },
            notice = "",
        )
    }

    /**
     * The whole message is replaced by the server's copy, reactions included.
     */
    private fun applyEditedMessageLocally(message: ApiMessage) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id == message.id) message else msg
            }
        )
    }

    /**
     * Only the matching message's reactions change; notice is cleared on success.
     */
    private fun applyMessageReactionsLocally(messageId: Long, reactions: List<ApiMessageReaction>) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.map { msg ->
                if (msg.id != messageId) {
                    msg
                } else {
                    msg.copy(reactions = reactions)
                }
            },
            notice = "",
        )
    }

    override fun onCleared() {
        // Runs first, while the state still names the open room and its last message id.
        markCurrentRoomAsSeen()
        super.onCleared()
        // Stops the poll loop, socket and both debounce jobs, so no delayed refresh fires
        // afterwards.
        stopPolling()
        stopRealtime()
        deferredRoomsRefreshJob?.cancel()
        deferredMessagesRefreshJob?.cancel()
    }

    private fun markCurrentRoomAsSeen() {
        val roomId = _state.value.activeRoom?.id ?: 0L
        val lastSeen = _state.value.lastMessageId
        // Nothing is stored in the lobby or for a room with no loaded messages, as both values
        // must be above zero.
        if (roomId > 0L && lastSeen > 0L) {
            ChatSeenStore.setLastSeenMessageId(roomId, lastSeen)
        }
    }
}
