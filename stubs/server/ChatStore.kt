// Stand-in for the real chat server, which is not part of this project: the in-memory state
// (users, sessions, rooms, messages, invites) and the rules that read it. The HTTP handlers in
// ChatServer.kt change it only while holding this store's lock (synchronized(store)).
package space.mydev.personalchat.stubserver

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class User(
    val id: Long,
    var username: String,
    var passwordHash: String,
    var displayName: String?,
    var isAdmin: Boolean,
) {
    var deleted = false
    /** The room the user last joined and did not leave. */
    var currentRoomId: Long? = null
    val deviceTokens = linkedSetOf<String>()

    /** What other people see: the nickname, or the login name when there is none. */
    val shownName: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
}

internal class Session(val id: String, val csrfToken: String, val userId: Long?) {
    var lastSeenAt: Long = System.currentTimeMillis()
}

internal class Room(
    val id: Long,
    var key: String,
    var name: String,
    var icon: String,
    val isPublic: Boolean,
    val isSystem: Boolean,
    val ownerUserId: Long,
) {
    var blocked = false
    /** userId -> "member" or "invited" (the owner is not listed here). */
    val members = linkedMapOf<Long, String>()
}

internal class Reaction(val userId: Long, val emoji: String)

internal class Message(
    val id: Long,
    val roomId: Long,
    val userId: Long,
    val type: String,
    var body: String?,
    val createdAt: String,
    val recipientUserId: Long?,
    val replyToMessageId: Long?,
    var bytes: ByteArray? = null,
    val mimeType: String? = null,
    val voiceDurationMs: Long? = null,
) {
    var editedAt: String? = null
    var deletedAt: String? = null
    var deletedByUserId: Long? = null
    var transcript: String? = null
    val reactions = mutableListOf<Reaction>()
}

internal class Invite(val id: Long, val code: String, val createdAt: String) {
    var usedBy: Long? = null
    var revokedAt: String? = null
}

/** A one-time WebSocket ticket handed out by ws_auth.php. */
internal class WsTicket(val userId: Long, val sessionId: String)

internal class ChatStore(private val settings: ChatServerSettings) {
    val users = linkedMapOf<Long, User>()
    val sessions = hashMapOf<String, Session>()
    val rooms = linkedMapOf<Long, Room>()
    val messages = linkedMapOf<Long, Message>()
    val invites = linkedMapOf<Long, Invite>()
    val wsTickets = hashMapOf<String, WsTicket>()
    /** (userId, roomId) -> highest message id the user got from messages.php in that room. */
    val lastLoaded = hashMapOf<Pair<Long, Long>, Long>()

    private var nextUserId = 1L
    private var nextRoomId = 1L
    private var nextMessageId = 1L
    private var nextInviteId = 1L
    private val random = SecureRandom()

    init {
        reset()
    }

    /** Back to the freshly seeded state: one admin, one invite code, the General room. */
    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); rooms.clear(); messages.clear(); invites.clear()
        wsTickets.clear(); lastLoaded.clear()
        nextUserId = 1L; nextRoomId = 1L; nextMessageId = 1L; nextInviteId = 1L
        val admin = addUser(settings.adminUsername, settings.adminPassword, isAdmin = true)
        addInvite(settings.inviteCode)
        addRoom("General", "general", "chat", isPublic = true, isSystem = true, ownerUserId = admin.id)
    }

    // ---- creation -------------------------------------------------------------------------

    fun addUser(username: String, password: String, isAdmin: Boolean): User {
        val user = User(nextUserId++, username, hashPassword(password), null, isAdmin)
        users[user.id] = user
        return user
    }

    fun addInvite(code: String): Invite {
        val invite = Invite(nextInviteId++, code, now())
        invites[invite.id] = invite
        return invite
    }

    fun addRoom(name: String, key: String, icon: String, isPublic: Boolean, isSystem: Boolean, ownerUserId: Long): Room {
        val room = Room(nextRoomId++, key, name, icon, isPublic, isSystem, ownerUserId)
        rooms[room.id] = room
        return room
    }

    fun addMessage(
        room: Room, author: User, type: String, body: String?, recipient: User?, replyTo: Message?,
        bytes: ByteArray? = null, mimeType: String? = null, voiceDurationMs: Long? = null,
    ): Message {
        val message = Message(
            nextMessageId++, room.id, author.id, type, body, now(), recipient?.id, replyTo?.id,
            bytes, mimeType, voiceDurationMs,
        )
        messages[message.id] = message
        return message
    }

    fun newSession(userId: Long?): Session {
        val session = Session(randomToken(24), randomToken(24), userId)
        sessions[session.id] = session
        return session
    }

    // ---- lookups --------------------------------------------------------------------------

    fun liveUser(id: Long?): User? = users[id]?.takeUnless { it.deleted }

    fun findUser(login: String): User? =
        users.values.firstOrNull { !it.deleted && it.username.equals(login.trim(), ignoreCase = true) }

    fun findInvite(code: String): Invite? = invites.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    fun findRoomByKey(key: String): Room? = rooms.values.firstOrNull { it.key.equals(key, ignoreCase = true) }

    fun checkPassword(user: User, password: String): Boolean = user.passwordHash == hashPassword(password)

    fun hashPassword(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(("pc-stub:" + password).toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun randomToken(bytes: Int): String {
        val raw = ByteArray(bytes).also { random.nextBytes(it) }
        return raw.joinToString("") { "%02x".format(it) }
    }

    fun randomInviteCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    /** A unique room key from the name (or the wished key): lower case letters, digits and dashes. */
    fun slug(text: String): String =
        text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun uniqueRoomKey(base: String): String {
        val root = base.ifBlank { "room" }
        var key = root
        var n = 2
        while (findRoomByKey(key) != null) key = "$root-${n++}"
        return key
    }

    // ---- rules ----------------------------------------------------------------------------

    fun canManage(user: User, room: Room): Boolean =
        user.isAdmin || (room.ownerUserId == user.id && !room.isSystem)

    /** The room shows in the user's list: public, or private and owned / member / invited. */
    fun canSee(user: User, room: Room): Boolean =
        room.isPublic || room.ownerUserId == user.id || room.members.containsKey(user.id)

    /** The user may read and write the room's messages (invited users must join first). */
    fun canView(user: User, room: Room): Boolean {
        if (room.blocked && !user.isAdmin) return false
        return room.isPublic || room.ownerUserId == user.id || room.members[user.id] == "member"
    }

    fun canSeeMessage(user: User, message: Message): Boolean {
        val room = rooms[message.roomId] ?: return false
        if (!canView(user, room)) return false
        return message.recipientUserId == null || message.userId == user.id || message.recipientUserId == user.id
    }

    fun canDelete(user: User, message: Message): Boolean {
        if (message.deletedAt != null) return false
        val room = rooms[message.roomId] ?: return false
        return message.userId == user.id || user.isAdmin || canManage(user, room)
    }

    fun canEdit(user: User, message: Message): Boolean =
        message.deletedAt == null && message.type == "text" && message.userId == user.id

    fun onlineCount(room: Room): Int = users.values.count { !it.deleted && it.currentRoomId == room.id }

    fun unreadPrivateCount(user: User, room: Room): Int {
        if (!canView(user, room)) return 0
        val seen = lastLoaded[user.id to room.id] ?: 0L
        return messages.values.count {
            it.roomId == room.id && it.recipientUserId == user.id && it.deletedAt == null && it.id > seen
        }
    }

    /** Removes a room with its messages; users in it are left without a current room. */
    fun deleteRoom(room: Room) {
        rooms.remove(room.id)
        messages.values.removeAll { it.roomId == room.id }
        users.values.filter { it.currentRoomId == room.id }.forEach { it.currentRoomId = null }
        lastLoaded.keys.removeAll { it.second == room.id }
    }

    // ---- JSON views (field names as the app's network/ classes read them) -----------------

    fun userJson(user: User): Map<String, Any?> = mapOf(
        "id" to user.id,
        "username" to user.username,
        "display_name" to user.displayName,
        "is_admin" to if (user.isAdmin) 1 else 0,
    )

    fun roomJson(room: Room, viewer: User): Map<String, Any?> = mapOf(
        "id" to room.id,
        "room_key" to room.key,
        "room_name" to room.name,
        "room_icon" to room.icon,
        "is_public" to flag(room.isPublic),
        "is_blocked" to flag(room.blocked),
        "is_system" to flag(room.isSystem),
        "owner_user_id" to room.ownerUserId,
        "is_owner" to flag(room.ownerUserId == viewer.id),
        "can_manage" to flag(canManage(viewer, room)),
        "requires_password" to 0,
        "online_count" to onlineCount(room),
        "unread_private_count" to unreadPrivateCount(viewer, room),
    )

    fun reactionsJson(message: Message, viewer: User): List<Map<String, Any?>> =
        message.reactions.groupBy { it.emoji }.map { (emoji, list) ->
            mapOf("emoji" to emoji, "count" to list.size, "mine" to flag(list.any { it.userId == viewer.id }))
        }

    fun messageJson(message: Message, viewer: User): Map<String, Any?> {
        val author = users[message.userId]
        val recipient = users[message.recipientUserId]
        val replyTo = messages[message.replyToMessageId]
        return mapOf(
            "id" to message.id,
            "created_at" to message.createdAt,
            "edited_at" to message.editedAt,
            "user_id" to message.userId,
            "username" to author?.shownName,
            "login_username" to author?.username,
            "message_type" to message.type,
            "body" to message.body,
            "deleted_at" to message.deletedAt,
            "deleted_by_username" to users[message.deletedByUserId]?.shownName,
            "is_private" to flag(message.recipientUserId != null),
            "recipient_user_id" to message.recipientUserId,
            "recipient_login_username" to recipient?.username,
            "recipient_username" to recipient?.shownName,
            "voice_duration_ms" to message.voiceDurationMs,
            "reply_to_message_id" to message.replyToMessageId,
            "reply_to_username" to replyTo?.let { users[it.userId]?.shownName },
            "reply_to_body" to replyTo?.body,
            "reply_to_message_type" to replyTo?.type,
            "can_delete" to flag(canDelete(viewer, message)),
            "can_edit" to flag(canEdit(viewer, message)),
            "reactions" to reactionsJson(message, viewer),
        )
    }

    fun inviteJson(invite: Invite): Map<String, Any?> = mapOf(
        "id" to invite.id,
        "code" to invite.code,
        "used_by" to invite.usedBy,
        "used_by_username" to users[invite.usedBy]?.username,
        "revoked_at" to invite.revokedAt,
        "created_at" to invite.createdAt,
    )

    companion object {
        fun flag(value: Boolean): Int = if (value) 1 else 0

        /** Timestamps as the PHP server writes them: "yyyy-MM-dd HH:mm:ss", UTC. */
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
    }
}
