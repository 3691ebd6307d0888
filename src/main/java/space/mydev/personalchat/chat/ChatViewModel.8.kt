package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject
import space.mydev.personalchat.network.ApiClient

class ChatViewModel : ViewModel() {
    private val repo = ChatRepository()
    private val _state = MutableStateFlow(ChatUiState())
    private val wsHeartbeatInterval = 10_000L
    private var deferredRoomsRefreshJob: Job? = null
    private var wsConnected = false
    private var wsConnecting = false
    private var wsSocket: WebSocket? = null
    private var wsReconnectJob: Job? = null
    private var wsHeartbeatJob: Job? = null
    private var wsPongTimeoutJob: Job? = null
    private var wsSubscribedRoomId: Long = 0L
    private var wsLastPongAt: Long = 0L

    private fun startRealtime() {
        // Guards against opening a second socket while one is open or its auth request is still in
        // flight.
        if (wsConnecting || wsConnected) return
        wsConnecting = true
        updateTransportMode()
        viewModelScope.launch {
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
            // A disabled or incomplete auth result ends the attempt without scheduling a
            // reconnect. Only a thrown error retries.
            if (!auth.ok || !auth.enabled || base.isEmpty() || token.isBlank()) {
                wsConnecting = false
                updateTransportMode()
                return@launch
            }

            // Appends the token as a query parameter whether or not the URL already has one.
            val sep = if (base.contains("?")) "&" else "?"
            val url = base + sep + "token=" + token
            val req = Request.Builder().url(url).build()
            wsSocket = ApiClient.wsClient.newWebSocket(
                req,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        handleWsOpen(webSocket)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Socket callbacks arrive off the main thread, so message handling is
                        // moved into the view model scope.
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
        // Code 1000 is a normal closure. Every job and flag is cleared first, so any callback from
        // this close still sees the disconnected state.
        wsSocket?.close(1000, "bye")
        wsSocket = null
        updateTransportMode()
    }

    private fun handleWsOpen(webSocket: WebSocket) {
        wsSocket = webSocket
        wsConnected = true
        wsConnecting = false
        // Seeding the pong time on open keeps the first timeout check from seeing a zero timestamp
        // as stale.
        wsLastPongAt = System.currentTimeMillis()
        updateTransportMode()
        startHeartbeat()
        syncRealtimeSubscriptions()
    }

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
        wsHeartbeatJob = viewModelScope.launch {
            while (wsConnected && wsSocket != null) {
                delay(wsHeartbeatInterval)
                val payload = JSONObject()
                    .put("type", "ping")
                    .put("ts", System.currentTimeMillis())
                    .toString()
                sendRealtimePacket(payload)
                wsPongTimeoutJob?.cancel()
                // Reconnect when no pong arrived in time
                wsPongTimeoutJob = viewModelScope.launch {
                    delay(5_000L)
                    // Fires 5 s after each ping, but only reconnects once the last pong or welcome
                    // is more than 20 s old (twice the 10 s interval). So a single lost pong is
                    // tolerated, and two consecutive missed pings trigger the close.
                    val staleMs = System.currentTimeMillis() - wsLastPongAt
                    if (staleMs > wsHeartbeatInterval * 2) {
                        // Cleared before close so the heartbeat loop condition fails even if close
                        // delivers no callback.
                        wsConnected = false
                        wsSocket?.close(1001, "pong timeout")
                        handleWsClosed()
                    }
                }
            }
        }
    }

    private fun scheduleRealtimeReconnect() {
        // Only one pending reconnect at a time. Repeated closes or failures while a reconnect is
        // waiting do not stack extra attempts.
        if (wsReconnectJob != null) return
        wsReconnectJob = viewModelScope.launch {
            delay(2_000)
            // Cleared before startRealtime so that a failure inside it can schedule the next
            // attempt.
            wsReconnectJob = null
            startRealtime()
        }
    }

    private fun syncRealtimeSubscriptions() {
        if (!wsConnected || wsSocket == null) return
        // Lobby subscription is sent on every sync, including repeats after a welcome.
        sendRealtimePacket(JSONObject().put("type", "subscribe_lobby").toString())
        // Room id 0 means no active room. A subscription is tracked only for positive ids.
        val activeRoomNow = _state.value.activeRoom?.id ?: 0L
        // The old room is dropped first, so at most one room subscription is tracked at any time.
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
        // Send failures are swallowed. A dead socket is detected by the pong timeout or the close
        // callbacks instead.
        runCatching { wsSocket?.send(packet) }
    }

    private suspend fun handleWsMessage(text: String) {
        // Text that is not valid JSON is ignored.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (obj.optString("type")) {
            "event" -> handleRealtimeEvent(obj)
            "pong" -> {
                wsLastPongAt = System.currentTimeMillis()
                updateTransportMode()
            }
            "welcome" -> {
                // A welcome counts as a pong for the timeout check and triggers a subscription
                // sync.
                wsLastPongAt = System.currentTimeMillis()
                updateTransportMode()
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
                if (payloadRoomId > 0L && payloadRoomId == activeRoomId) {
                    scheduleMessagesRefresh(payloadRoomId, reset = false)
                    scheduleRoomUsersRefresh(payloadRoomId)
                }
            }
            "message_created", "message_edited", "message_deleted", "message_reaction" -> {
                val shouldReloadMessages = payloadRoomId > 0L && payloadRoomId == activeRoomId
                if (shouldReloadMessages) {
                    // A new message reloads without reset. Edits, deletions and reactions change
                    // existing messages, so they reset the list.
                    scheduleMessagesRefresh(payloadRoomId, reset = eventType != "message_created")
                } else if (eventType == "message_created") {
                    scheduleRoomsRefresh()
                }
            }
            "rooms_changed" -> scheduleRoomsRefresh()
        }
    }

    private fun scheduleRoomsRefresh() {
        // Debounces bursts of events: only the last request within 250 ms runs refreshRooms.
        deferredRoomsRefreshJob?.cancel()
        deferredRoomsRefreshJob = viewModelScope.launch {
            delay(250)
            refreshRooms()
        }
    }
}
