// Stand-in for the real chat server, which is not part of this project: a small in-memory
// replacement that answers every path of the app's network/ApiService.kt (plus the /ws WebSocket)
// by real rules on its own state (ChatStore.kt), so tests can start it in process on a free port
// and a developer can run it alone on 127.0.0.1:8080 (ChatServerMain.kt). HTTP and the WebSocket
// upgrade share one port through okhttp's MockWebServer and a routing Dispatcher.
package space.mydev.personalchat.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class ChatServer(val settings: ChatServerSettings = ChatServerSettings.fromEnv(emptyArray())) {
    private val store = ChatStore(settings)
    private val hub = ChatSocketHub(store)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: MockWebServer? = null

    /** While true every HTTP request is refused with a dropped connection, as if the server were offline. */
    @Volatile
    var down: Boolean = false
        set(value) {
            field = value
            if (value) hub.closeAll()
        }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "ChatServer is not started" }.port}/"

    fun start(port: Int = 0) {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server = MockWebServer().apply {
            dispatcher = Router()
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    }

    fun shutdown() {
        hub.closeAll()
        server?.shutdown()
        server = null
    }

    /** Back to the freshly seeded state; open WebSockets are closed. */
    fun reset() = synchronized(store) {
        hub.closeAll()
        store.reset()
    }

    fun deviceTokens(username: String): Set<String> =
        synchronized(store) { store.findUser(username)?.deviceTokens?.toSet() ?: emptySet() }

    // ---- routing --------------------------------------------------------------------------

    private inner class Router : Dispatcher() {
        override fun peek(): MockResponse =
            if (down) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else super.peek()

        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer records every request in a queue; nobody reads it here, so keep it short.
            server?.takeRequest(0, TimeUnit.MILLISECONDS)
            if (down || request.requestLine.isEmpty()) {
                return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            }
            return try {
                synchronized(store) { handle(request) }
            } catch (e: Exception) {
                json(500, mapOf("ok" to false, "error" to "Server error: ${e.message}"))
            }
        }
    }

    private enum class Access { PUBLIC, USER, ADMIN }

    private class Route(val method: String, val access: Access, val handler: Call.() -> MockResponse)

    /** One request: its parameters, the caller's session and user, and cookies to set. */
    private class Call(val request: RecordedRequest, val url: HttpUrl, val body: JsonObject) {
        var session: Session? = null
        var currentUser: User? = null
        val cookies = mutableListOf<String>()
        val user: User get() = currentUser!!

        private fun field(name: String): JsonElement? = body.get(name)?.takeUnless { it.isJsonNull }

        fun text(name: String): String =
            field(name)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

        fun long(name: String): Long {
            val value = field(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return 0L
            return when {
                value.isNumber -> value.asLong
                value.isBoolean -> if (value.asBoolean) 1L else 0L
                else -> value.asString.trim().toLongOrNull() ?: 0L
            }
        }

        fun bool(name: String): Boolean {
            val value = field(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return false
            return if (value.isBoolean) value.asBoolean else long(name) != 0L || value.asString.equals("true", true)
        }

        fun query(name: String): String = url.queryParameter(name).orEmpty()
        fun queryLong(name: String): Long = query(name).trim().toLongOrNull() ?: 0L
    }

    private val routes: Map<String, Route> = mapOf(
        "/api/me.php" to Route("GET", Access.PUBLIC) { me() },
        "/api/login.php" to Route("POST", Access.PUBLIC) { login() },
        "/api/register.php" to Route("POST", Access.PUBLIC) { register() },
        "/api/logout.php" to Route("POST", Access.PUBLIC) { logout() },
        "/api/ws_auth.php" to Route("POST", Access.USER) { wsAuth() },
        "/api/rooms.php" to Route("GET", Access.USER) { rooms() },
        "/api/room_create.php" to Route("POST", Access.USER) { roomCreate() },
        "/api/room_update.php" to Route("POST", Access.USER) { roomUpdate() },
        "/api/room_block.php" to Route("POST", Access.ADMIN) { roomBlock() },
        "/api/room_delete.php" to Route("POST", Access.USER) { roomDelete() },
        "/api/room_join.php" to Route("POST", Access.USER) { roomJoin() },
        "/api/room_leave.php" to Route("POST", Access.USER) { roomLeave() },
        "/api/room_users.php" to Route("GET", Access.USER) { roomUsers() },
        "/api/room_invite_suggest.php" to Route("GET", Access.USER) { roomInviteSuggest() },
        "/api/room_invite_user.php" to Route("POST", Access.USER) { roomInviteUser() },
        "/api/room_invite_revoke.php" to Route("POST", Access.USER) { roomInviteRevoke() },
        "/api/messages.php" to Route("GET", Access.USER) { messages() },
        "/api/send.php" to Route("POST", Access.USER) { send() },
        "/api/send_image.php" to Route("POST", Access.USER) { sendImage() },
        "/api/send_voice.php" to Route("POST", Access.USER) { sendVoice() },
        "/api/message_image.php" to Route("GET", Access.USER) { messageMedia("image") },
        "/api/message_voice.php" to Route("GET", Access.USER) { messageMedia("voice") },
        "/api/message_edit.php" to Route("POST", Access.USER) { messageEdit() },
        "/api/message_delete.php" to Route("POST", Access.USER) { messageDelete() },
        "/api/message_react.php" to Route("POST", Access.USER) { messageReact() },
        "/api/voice_transcribe.php" to Route("POST", Access.USER) { voiceTranscribe() },
        "/api/profile_nickname.php" to Route("POST", Access.USER) { profileNickname() },
        "/api/device_token_upsert.php" to Route("POST", Access.USER) { deviceTokenUpsert() },
        "/api/device_token_delete.php" to Route("POST", Access.USER) { deviceTokenDelete() },
        "/api/admin/users.php" to Route("GET", Access.ADMIN) { adminUsers() },
        "/api/admin/user_create.php" to Route("POST", Access.ADMIN) { adminUserCreate() },
        "/api/admin/user_update.php" to Route("POST", Access.ADMIN) { adminUserUpdate() },
        "/api/admin/user_delete.php" to Route("POST", Access.ADMIN) { adminUserDelete() },
        "/api/admin/invites.php" to Route("GET", Access.ADMIN) { adminInvites() },
        "/api/admin/invite_create.php" to Route("POST", Access.ADMIN) { adminInviteCreate() },
        "/api/admin/invite_revoke.php" to Route("POST", Access.ADMIN) { adminInviteRevoke() },
    )

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, mapOf("ok" to false, "error" to "Bad request"))
        if (url.encodedPath == "/ws") return openSocket(request, url)
        val route = routes[url.encodedPath] ?: return json(404, mapOf("ok" to false, "error" to "Not found"))
        if (request.method != route.method) return json(405, mapOf("ok" to false, "error" to "Method not allowed"))

        val raw = request.body.readUtf8()
        val body = if (raw.isBlank()) JsonObject() else
            runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                ?: return json(400, mapOf("ok" to false, "error" to "Invalid JSON body"))
        val call = Call(request, url, body)
        call.session = store.sessions[cookie(request, SESSION_COOKIE)]?.also { it.lastSeenAt = System.currentTimeMillis() }
        call.currentUser = store.liveUser(call.session?.userId)

        if (route.method == "POST") {
            val sent = request.getHeader("X-CSRF-Token")
            if (call.session == null || sent.isNullOrEmpty() || sent != call.session?.csrfToken) {
                return call.fail("CSRF token mismatch", 419)
            }
        }
        if (route.access != Access.PUBLIC && call.currentUser == null) return call.fail("Not authenticated", 401)
        if (route.access == Access.ADMIN && !call.user.isAdmin) return call.fail("Admin access required", 403)
        return route.handler(call)
    }

    private fun cookie(request: RecordedRequest, name: String): String? =
        request.headers.values("Cookie").flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

    // ---- responses ------------------------------------------------------------------------

    private fun json(status: Int, fields: Map<String, Any?>): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(fields))

    private fun Call.reply(status: Int, fields: Map<String, Any?>): MockResponse =
        json(status, fields).also { response -> cookies.forEach { response.addHeader("Set-Cookie", it) } }

    private fun Call.ok(vararg fields: Pair<String, Any?>): MockResponse = reply(200, mapOf("ok" to true, *fields))

    private fun Call.fail(error: String, status: Int = 200): MockResponse =
        reply(status, mapOf("ok" to false, "error" to error))

    // ---- session and account --------------------------------------------------------------

    /** Replaces the caller's session by a new one (new id, new CSRF token) and sets its cookie. */
    private fun Call.startSession(userId: Long?): Session {
        session?.let { store.sessions.remove(it.id) }
        val fresh = store.newSession(userId)
        session = fresh
        currentUser = store.liveUser(userId)
        cookies += "$SESSION_COOKIE=${fresh.id}; Path=/; HttpOnly"
        return fresh
    }

    private fun Call.activeRoom(): Room? =
        store.rooms[user.currentRoomId]?.takeIf { store.canSee(user, it) }

    private fun Call.me(): MockResponse {
        val current = session ?: startSession(null)
        return ok(
            "authenticated" to (currentUser != null),
            "user" to currentUser?.let(store::userJson),
            "csrfToken" to current.csrfToken,
            "activeRoom" to currentUser?.let { activeRoom()?.let { room -> store.roomJson(room, user) } },
            "error" to null,
        )
    }

    private fun Call.authFail(error: String) = reply(200, mapOf("ok" to false, "user" to null, "error" to error))

    private fun Call.signIn(account: User): MockResponse {
        startSession(account.id)
        return ok("user" to store.userJson(account), "error" to null)
    }

    private fun Call.login(): MockResponse {
        val username = text("username").trim()
        val password = text("password")
        if (username.isEmpty() || password.isEmpty()) return authFail("Username and password are required")
        val account = store.findUser(username)?.takeIf { store.checkPassword(it, password) }
            ?: return authFail("Invalid username or password")
        return signIn(account)
    }

    private fun Call.register(): MockResponse {
        val username = text("username").trim()
        val password = text("password")
        if (username.isEmpty() || password.isEmpty()) return authFail("Username and password are required")
        val invite = store.findInvite(text("invite_code")).takeIf { text("invite_code").isNotBlank() }
            ?: return authFail("Invalid invite code")
        if (invite.revokedAt != null) return authFail("Invite code revoked")
        if (invite.usedBy != null) return authFail("Invite code already used")
        if (store.findUser(username) != null) return authFail("Username already taken")
        val account = store.addUser(username, password, isAdmin = false)
        invite.usedBy = account.id
        return signIn(account)
    }

    private fun Call.logout(): MockResponse {
        session?.let {
            store.sessions.remove(it.id)
            hub.closeSession(it.id)
        }
        session = null
        cookies += "$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly"
        return ok("error" to null)
    }

    private fun Call.profileNickname(): MockResponse {
        user.displayName = text("display_name").trim().ifBlank { null }
        return ok("error" to null)
    }

    private fun Call.deviceTokenUpsert(): MockResponse {
        val token = text("device_token").trim()
        if (token.isEmpty()) return fail("Device token is required")
        // A device belongs to whoever signed in on it last.
        store.users.values.forEach { it.deviceTokens.remove(token) }
        user.deviceTokens += token
        return ok("error" to null)
    }

    private fun Call.deviceTokenDelete(): MockResponse {
        user.deviceTokens.remove(text("device_token").trim())
        return ok("error" to null)
    }

    // ---- realtime -------------------------------------------------------------------------

    private fun Call.wsAuth(): MockResponse {
        val token = store.randomToken(20)
        store.wsTickets[token] = WsTicket(user.id, session!!.id)
        val host = request.getHeader("Host") ?: "127.0.0.1:${server?.port}"
        return ok("enabled" to true, "ws_url" to "ws://$host/ws", "token" to token, "error" to null)
    }

    private fun openSocket(request: RecordedRequest, url: HttpUrl): MockResponse {
        if (request.method != "GET" || !request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return json(400, mapOf("ok" to false, "error" to "WebSocket upgrade required"))
        }
        val ticket = store.wsTickets.remove(url.queryParameter("token").orEmpty())
        if (ticket == null || store.liveUser(ticket.userId) == null || store.sessions[ticket.sessionId] == null) {
            return json(403, mapOf("ok" to false, "error" to "Invalid token"))
        }
        return MockResponse().withWebSocketUpgrade(hub.listenerFor(ticket.userId, ticket.sessionId))
    }

    private fun presenceChanged(roomId: Long) = hub.publishLobby("room_presence_changed", roomId)

    /** Puts the user in [room] (or in no room), telling both rooms' watchers. */
    private fun moveUser(account: User, room: Room?) {
        val old = account.currentRoomId
        account.currentRoomId = room?.id
        if (old == room?.id) return
        if (old != null && store.rooms.containsKey(old)) presenceChanged(old)
        if (room != null) presenceChanged(room.id)
    }

    private fun isOnline(account: User): Boolean {
        val since = System.currentTimeMillis() - ONLINE_WINDOW_MS
        return hub.isConnected(account.id) ||
            store.sessions.values.any { it.userId == account.id && it.lastSeenAt >= since }
    }

    // ---- rooms ----------------------------------------------------------------------------

    private fun Call.rooms(): MockResponse {
        val list = store.rooms.values.filter { store.canSee(user, it) }
            .sortedWith(compareByDescending<Room> { it.isSystem }.thenBy { it.id })
        return ok("rooms" to list.map { store.roomJson(it, user) }, "active_room_id" to activeRoom()?.id, "error" to null)
    }

    /** The room named by room_id (body or query) that the caller can see, or null. */
    private fun Call.visibleRoom(): Room? {
        val id = if (request.method == "GET") queryLong("room_id") else long("room_id")
        return store.rooms[id]?.takeIf { store.canSee(user, it) }
    }

    private fun Call.roomNotFound() = fail("Room not found", 404)
    private fun Call.cannotManage() = fail("You cannot manage this room", 403)

    private fun Call.roomCreate(): MockResponse {
        val name = text("room_name").trim()
        if (name.isEmpty()) return fail("Room name is required")
        val wishedKey = store.slug(text("room_key").trim())
        val key = when {
            wishedKey.isEmpty() -> store.uniqueRoomKey(store.slug(name))
            store.findRoomByKey(wishedKey) != null -> return fail("Room key already exists")
            else -> wishedKey
        }
        val icon = text("room_icon").trim().ifBlank { "chat" }
        // The owner counts as a member of its room (see ChatStore.canView).
        val room = store.addRoom(name, key, icon, isPublic = !bool("is_private"), isSystem = false, ownerUserId = user.id)
        hub.publishLobby("rooms_changed", room.id)
        moveUser(user, room)
        return ok("room" to store.roomJson(room, user), "error" to null)
    }

    private fun Call.roomUpdate(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (!store.canManage(user, room)) return cannotManage()
        val name = text("room_name").trim()
        if (name.isEmpty()) return fail("Room name is required")
        room.name = name
        room.icon = text("room_icon").trim().ifBlank { "chat" }
        hub.publishLobby("rooms_changed", room.id)
        return ok("room" to store.roomJson(room, user), "error" to null)
    }

    private fun Call.roomBlock(): MockResponse {
        val room = store.rooms[long("room_id")] ?: return roomNotFound()
        room.blocked = bool("is_blocked")
        hub.publishLobby("rooms_changed", room.id)
        return ok("room" to store.roomJson(room, user), "error" to null)
    }

    private fun Call.roomDelete(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (room.isSystem) return fail("System rooms cannot be deleted", 403)
        if (!store.canManage(user, room)) return cannotManage()
        store.deleteRoom(room)
        hub.publishLobby("rooms_changed", room.id)
        hub.dropRoom(room.id)
        return ok("error" to null)
    }

    private fun Call.roomJoin(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (room.blocked && !user.isAdmin) return fail("Room is blocked", 403)
        if (!room.isPublic && room.ownerUserId != user.id) {
            // An invited user becomes a member by joining.
            if (room.members[user.id] == null) return fail("You are not a member of this room", 403)
            room.members[user.id] = "member"
        }
        moveUser(user, room)
        return ok("room" to store.roomJson(room, user), "error" to null)
    }

    private fun Call.roomLeave(): MockResponse {
        if (user.currentRoomId == long("room_id")) moveUser(user, null)
        return ok("error" to null)
    }

    /** Who is "in" the room: for public rooms the users currently in it, for private ones owner, members and invited. */
    private fun roomPeople(room: Room): List<Pair<User, String?>> =
        if (room.isPublic) {
            store.users.values.filter { !it.deleted && it.currentRoomId == room.id }
                .sortedBy { it.shownName.lowercase(Locale.ROOT) }
                .map { it to (if (it.id == room.ownerUserId) "owner" else null) }
        } else {
            val owner = store.liveUser(room.ownerUserId)?.let { listOf(it to "owner") }.orEmpty()
            val others = room.members.entries.mapNotNull { (id, role) -> store.liveUser(id)?.let { it to role } }
                .sortedWith(compareBy({ if (it.second == "member") 0 else 1 }, { it.first.shownName.lowercase(Locale.ROOT) }))
            owner + others
        }

    private fun Call.roomUsers(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        val manages = store.canManage(user, room)
        val list = roomPeople(room).map { (person, role) ->
            val online = isOnline(person)
            mapOf(
                "id" to person.id,
                "login_username" to person.username,
                "username" to person.shownName,
                "membership_role" to role,
                "active_invite_count" to ChatStore.flag(role == "invited"),
                "can_revoke_invite" to ChatStore.flag(manages && role == "invited"),
                "is_online" to ChatStore.flag(online),
                "presence_status" to when {
                    online && person.currentRoomId == room.id -> "in_room"
                    online -> "online"
                    else -> "offline"
                },
            )
        }
        return ok("users" to list, "error" to null)
    }

    private fun Call.roomInviteSuggest(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        val q = query("q").trim()
        val inRoom = roomPeople(room).map { it.first.id }.toSet()
        val list = store.users.values
            .filter { !it.deleted && it.id != user.id && it.id !in inRoom }
            .filter { it.username.contains(q, ignoreCase = true) || it.displayName.orEmpty().contains(q, ignoreCase = true) }
            .sortedBy { it.username.lowercase(Locale.ROOT) }
            .take(8)
            .map { mapOf("username" to it.username, "display_name" to it.shownName) }
        return ok("suggestions" to list, "error" to null)
    }

    private fun Call.roomInviteUser(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (!store.canManage(user, room)) return cannotManage()
        val target = store.findUser(text("query")) ?: return fail("User not found")
        if (target.id == room.ownerUserId || room.members[target.id] == "member") return fail("User is already in the room")
        room.members[target.id] = "invited"
        hub.publishLobby("rooms_changed", room.id)
        presenceChanged(room.id)
        return ok("error" to null)
    }

    private fun Call.roomInviteRevoke(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (!store.canManage(user, room)) return cannotManage()
        val userId = long("user_id")
        if (room.members[userId] != "invited") return fail("Invite not found")
        room.members.remove(userId)
        hub.publishLobby("rooms_changed", room.id)
        presenceChanged(room.id)
        return ok("error" to null)
    }

    // ---- messages -------------------------------------------------------------------------

    private fun Call.messages(): MockResponse {
        val room = visibleRoom() ?: return roomNotFound()
        if (!store.canView(user, room)) {
            return ok("messages" to emptyList<Any>(), "can_view_messages" to 0, "room" to store.roomJson(room, user), "error" to null)
        }
        val afterId = queryLong("after_id")
        val newer = store.messages.values.filter { it.roomId == room.id && it.id > afterId && store.canSeeMessage(user, it) }
        // A first load gets the latest page; a follow-up load continues right after afterId.
        val page = if (afterId <= 0L) newer.takeLast(PAGE_SIZE) else newer.take(PAGE_SIZE)
        page.lastOrNull()?.let { last ->
            val key = user.id to room.id
            store.lastLoaded[key] = maxOf(store.lastLoaded[key] ?: 0L, last.id)
        }
        return ok(
            "messages" to page.map { store.messageJson(it, user) },
            "can_view_messages" to 1,
            "room" to store.roomJson(room, user),
            "error" to null,
        )
    }

    /** The room a new message goes to, or the failure to answer with. */
    private fun Call.writableRoom(): Pair<Room?, MockResponse?> {
        val room = visibleRoom() ?: return null to roomNotFound()
        if (!store.canView(user, room)) return null to fail("You cannot write in this room", 403)
        return room to null
    }

    private fun Call.recipientAndReply(room: Room): Triple<User?, Message?, MockResponse?> {
        val recipientLogin = text("recipient_username").trim()
        val recipient = if (recipientLogin.isEmpty()) null else
            store.findUser(recipientLogin) ?: return Triple(null, null, fail("Recipient not found"))
        val replyId = long("reply_to_message_id")
        val replyTo = if (replyId <= 0L) null else
            store.messages[replyId]?.takeIf { it.roomId == room.id && store.canSeeMessage(user, it) }
                ?: return Triple(null, null, fail("Reply message not found"))
        return Triple(recipient, replyTo, null)
    }

    private fun Call.created(room: Room, message: Message): MockResponse {
        hub.publish("message_created", room.id) { userId ->
            store.liveUser(userId)?.let { store.canSee(it, room) } ?: false
        }
        return ok("message" to store.messageJson(message, user), "error" to null)
    }

    private fun decodeBase64(data: String): ByteArray? = runCatching {
        Base64.getMimeDecoder().decode(data.substringAfter("base64,").trim())
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun Call.send(): MockResponse {
        val (room, roomError) = writableRoom()
        if (room == null) return roomError!!
        val (recipient, replyTo, error) = recipientAndReply(room)
        if (error != null) return error
        val messageText = text("message").trim()
        if (messageText.isEmpty()) return fail("Message cannot be empty.")
        return created(room, store.addMessage(room, user, "text", messageText, recipient, replyTo))
    }

    private fun Call.sendImage(): MockResponse {
        val (room, roomError) = writableRoom()
        if (room == null) return roomError!!
        val (recipient, replyTo, error) = recipientAndReply(room)
        if (error != null) return error
        val bytes = decodeBase64(text("image_base64")) ?: return fail("Image data is missing or invalid")
        val mime = text("mime_type").trim().ifBlank { "image/jpeg" }
        if (!mime.startsWith("image/")) return fail("Unsupported image type")
        val caption = text("message").trim()
        return created(room, store.addMessage(room, user, "image", caption, recipient, replyTo, bytes, mime))
    }

    private fun Call.sendVoice(): MockResponse {
        val (room, roomError) = writableRoom()
        if (room == null) return roomError!!
        val (recipient, replyTo, error) = recipientAndReply(room)
        if (error != null) return error
        val bytes = decodeBase64(text("audio_base64")) ?: return fail("Audio data is missing or invalid")
        val mime = text("mime_type").trim().ifBlank { "audio/mp4" }
        val duration = long("duration_ms").coerceAtLeast(0L)
        return created(room, store.addMessage(room, user, "voice", "", recipient, replyTo, bytes, mime, duration))
    }

    /** The message named by message_id (body or query) if the caller may see it. */
    private fun Call.visibleMessage(): Message? {
        val id = if (request.method == "GET") queryLong("message_id") else long("message_id")
        return store.messages[id]?.takeIf { store.canSeeMessage(user, it) }
    }

    private fun Call.messageNotFound() = fail("Message not found", 404)

    private fun Call.messageMedia(type: String): MockResponse {
        val message = visibleMessage()?.takeIf { it.type == type && it.deletedAt == null && it.bytes != null }
            ?: return fail(if (type == "image") "Image not found" else "Voice message not found", 404)
        val bytes = message.bytes ?: ByteArray(0)
        return MockResponse()
            .setHeader("Content-Type", message.mimeType ?: "application/octet-stream")
            .setBody(Buffer().write(bytes))
    }

    private fun Call.messageEdit(): MockResponse {
        val message = visibleMessage() ?: return messageNotFound()
        if (!store.canEdit(user, message)) return fail("You cannot edit this message", 403)
        val messageText = text("message").trim()
        if (messageText.isEmpty()) return fail("Message cannot be empty.")
        message.body = messageText
        message.editedAt = ChatStore.now()
        hub.publish("message_edited", message.roomId)
        return ok("message" to store.messageJson(message, user), "error" to null)
    }

    private fun Call.messageDelete(): MockResponse {
        val message = visibleMessage() ?: return messageNotFound()
        if (message.deletedAt != null) return fail("Message already deleted")
        if (!store.canDelete(user, message)) return fail("You cannot delete this message", 403)
        // The row stays; its content goes.
        message.body = null
        message.bytes = null
        message.transcript = null
        message.reactions.clear()
        message.deletedAt = ChatStore.now()
        message.deletedByUserId = user.id
        hub.publish("message_deleted", message.roomId)
        return ok(
            "message" to mapOf(
                "id" to message.id,
                "deleted_at" to message.deletedAt,
                "deleted_by_user_id" to user.id,
                "deleted_by_username" to user.shownName,
            ),
            "error" to null,
        )
    }

    private fun Call.messageReact(): MockResponse {
        val message = visibleMessage() ?: return messageNotFound()
        val emoji = text("reaction").trim()
        if (emoji.isEmpty()) return fail("Reaction is required")
        if (message.deletedAt != null) return fail("Message is deleted")
        val mine = message.reactions.firstOrNull { it.userId == user.id && it.emoji == emoji }
        val action = if (mine != null) {
            message.reactions.remove(mine); "removed"
        } else {
            message.reactions += Reaction(user.id, emoji); "added"
        }
        hub.publish("message_reaction", message.roomId)
        return ok(
            "message_id" to message.id,
            "action" to action,
            "reactions" to store.reactionsJson(message, user),
            "error" to null,
        )
    }

    /**
     * A plain stand-in for a speech recognizer: the "transcript" only describes the stored clip
     * (its length and size). It is kept, so a repeat answers cached=true unless force is set.
     */
    private fun Call.voiceTranscribe(): MockResponse {
        val message = visibleMessage() ?: return messageNotFound()
        if (message.type != "voice") return fail("Not a voice message")
        val bytes = message.bytes ?: return fail("Voice message not found")
        val cached = message.transcript != null && !bool("force")
        if (!cached) {
            val seconds = (message.voiceDurationMs ?: 0L) / 1000.0
            message.transcript = String.format(Locale.US, "Voice message, %.1f s, %d bytes", seconds, bytes.size)
        }
        return ok("cached" to cached, "transcript" to mapOf("text" to message.transcript, "lang" to "en"), "error" to null)
    }

    // ---- admin ----------------------------------------------------------------------------

    private fun Call.adminUsers(): MockResponse =
        ok("users" to store.users.values.filter { !it.deleted }.map(store::userJson), "error" to null)

    private fun Call.adminUserCreate(): MockResponse {
        val username = text("username").trim()
        val password = text("password")
        if (username.isEmpty() || password.isEmpty()) return fail("Username and password are required")
        if (store.findUser(username) != null) return fail("Username already taken")
        val created = store.addUser(username, password, isAdmin = bool("is_admin"))
        return ok("user" to store.userJson(created), "error" to null)
    }

    private fun Call.adminUserUpdate(): MockResponse {
        val target = store.liveUser(long("id")) ?: return fail("User not found", 404)
        val username = text("username").trim()
        if (username.isEmpty()) return fail("Username is required")
        if (store.findUser(username)?.takeIf { it.id != target.id } != null) return fail("Username already taken")
        target.username = username
        text("password").takeIf { it.isNotEmpty() }?.let { target.passwordHash = store.hashPassword(it) }
        target.isAdmin = bool("is_admin")
        return ok("user" to store.userJson(target), "error" to null)
    }

    private fun Call.adminUserDelete(): MockResponse {
        val target = store.liveUser(long("id")) ?: return fail("User not found", 404)
        if (target.id == user.id) return fail("You cannot delete yourself")
        // The row stays (old messages still name their author) but the account is gone.
        target.deleted = true
        target.deviceTokens.clear()
        store.sessions.values.removeAll { it.userId == target.id }
        store.wsTickets.values.removeAll { it.userId == target.id }
        hub.closeUser(target.id)
        store.rooms.values.forEach { it.members.remove(target.id) }
        moveUser(target, null)
        hub.publishLobby("rooms_changed", 0L)
        return ok("error" to null)
    }

    private fun Call.adminInvites(): MockResponse =
        ok("invites" to store.invites.values.map(store::inviteJson), "error" to null)

    private fun Call.adminInviteCreate(): MockResponse {
        val wished = text("code").trim()
        val code = if (wished.isNotEmpty()) wished else generateSequence { store.randomInviteCode() }
            .first { store.findInvite(it) == null }
        if (store.findInvite(code) != null) return fail("Invite code already exists")
        return ok("invite" to store.inviteJson(store.addInvite(code)), "error" to null)
    }

    private fun Call.adminInviteRevoke(): MockResponse {
        val invite = store.invites[long("id")] ?: return fail("Invite not found", 404)
        if (invite.revokedAt == null) invite.revokedAt = ChatStore.now()
        return ok("error" to null)
    }

    private companion object {
        const val SESSION_COOKIE = "PCSESSID"
        const val ONLINE_WINDOW_MS = 60_000L
        const val PAGE_SIZE = 200
    }
}
