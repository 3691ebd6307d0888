// Stand-in for the real chat server's realtime channel, which is not part of this project: the
// WebSocket side of ChatServer. A socket is opened with a one-time ticket from ws_auth.php; it says
// {"type":"welcome"}, answers ping with pong, keeps lobby / room subscriptions and receives
// {"type":"event","event_type":X,"room_id":N} packets.
package space.mydev.personalchat.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class ChatSocketHub(private val store: ChatStore) {
    private class Connection(val userId: Long, val sessionId: String, val socket: WebSocket) {
        @Volatile var lobby = false
        val rooms: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    }

    private val gson = Gson()
    private val connections = CopyOnWriteArrayList<Connection>()

    /** The server side of one socket, bound to the user (and session) the ticket was issued for. */
    fun listenerFor(userId: Long, sessionId: String): WebSocketListener = object : WebSocketListener() {
        private var connection: Connection? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            connection = Connection(userId, sessionId, webSocket).also { connections += it }
            webSocket.send(gson.toJson(mapOf("type" to "welcome")))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val conn = connection ?: return
            val packet = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
            val roomId = runCatching { packet.get("room_id")?.asLong }.getOrNull() ?: 0L
            when (packet.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
                "ping" -> {
                    val pong = linkedMapOf<String, Any?>("type" to "pong")
                    packet.get("ts")?.let { pong["ts"] = it }
                    webSocket.send(gson.toJson(pong))
                }
                "subscribe_lobby" -> conn.lobby = true
                "unsubscribe_lobby" -> conn.lobby = false
                "subscribe_room" -> {
                    val allowed = synchronized(store) {
                        val user = store.liveUser(conn.userId)
                        val room = store.rooms[roomId]
                        user != null && room != null && store.canView(user, room)
                    }
                    if (allowed) conn.rooms += roomId
                    else webSocket.send(gson.toJson(mapOf("type" to "error", "error" to "Room not available")))
                }
                "unsubscribe_room" -> conn.rooms -= roomId
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connection?.let { connections -= it }
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            connection?.let { connections -= it }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connection?.let { connections -= it }
        }
    }

    fun isConnected(userId: Long): Boolean = connections.any { it.userId == userId }

    /**
     * Sends one event to the sockets subscribed to the room, and to the lobby subscribers for
     * which [toLobby] says yes (called with the socket's user id).
     */
    fun publish(eventType: String, roomId: Long, toLobby: (Long) -> Boolean = { false }) {
        val packet = gson.toJson(mapOf("type" to "event", "event_type" to eventType, "room_id" to roomId))
        connections.filter { roomId in it.rooms || (it.lobby && toLobby(it.userId)) }
            .forEach { it.socket.send(packet) }
    }

    /** rooms_changed and the like: every lobby subscriber. */
    fun publishLobby(eventType: String, roomId: Long) = publish(eventType, roomId) { true }

    fun dropRoom(roomId: Long) = connections.forEach { it.rooms -= roomId }

    fun closeSession(sessionId: String) = close { it.sessionId == sessionId }

    fun closeUser(userId: Long) = close { it.userId == userId }

    fun closeAll() = close { true }

    private fun close(which: (Connection) -> Boolean) {
        val matching = connections.filter(which)
        connections.removeAll(matching.toSet())
        matching.forEach { it.socket.close(1001, "Going away") }
    }
}
