/*
 * Wraps the chat server's REST API for the app's chat and admin screens. Each suspend method makes
 * one request, checks the response's ok flag and any payload it must have, then returns the useful
 * part or throws IllegalStateException with the server's error text or a fixed fallback.
 * State-changing calls run inside withCsrfRetry, which calls ensureCsrf and then the API method
 * with the csrfToken held by this instance. Read calls send no token. The token only ever comes
 * from api.me(), read by bootstrap, updateNickname and refreshCsrf, so calling bootstrap first
 * spares the first write an extra me() request.
 */
package space.mydev.personalchat.chat

import retrofit2.HttpException
import space.mydev.personalchat.network.AdminInviteCreateRequest
import space.mydev.personalchat.network.AdminInviteRevokeRequest
import space.mydev.personalchat.network.AdminUserCreateRequest
import space.mydev.personalchat.network.AdminUserDeleteRequest
import space.mydev.personalchat.network.AdminUserUpdateRequest
import space.mydev.personalchat.network.ApiAdminUser
import space.mydev.personalchat.network.ApiClient
import space.mydev.personalchat.network.ApiInviteCode
import space.mydev.personalchat.network.ApiInviteSuggestion
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiMessageReaction
import space.mydev.personalchat.network.ApiRoom
import space.mydev.personalchat.network.ApiRoomUser
import space.mydev.personalchat.network.DeleteMessageRequest
import space.mydev.personalchat.network.DeletedMessagePayload
import space.mydev.personalchat.network.EditMessageRequest
import space.mydev.personalchat.network.MessageReactRequest
import space.mydev.personalchat.network.ProfileNicknameRequest
import space.mydev.personalchat.network.RoomBlockRequest
import space.mydev.personalchat.network.RoomCreateRequest
import space.mydev.personalchat.network.RoomDeleteRequest
import space.mydev.personalchat.network.RoomInviteRequest
import space.mydev.personalchat.network.RoomInviteRevokeRequest
import space.mydev.personalchat.network.RoomJoinRequest
import space.mydev.personalchat.network.RoomLeaveRequest
import space.mydev.personalchat.network.RoomUpdateRequest
import space.mydev.personalchat.network.SendImageRequest
import space.mydev.personalchat.network.SendMessageRequest
import space.mydev.personalchat.network.SendVoiceRequest
import space.mydev.personalchat.network.VoiceTranscribeRequest
import space.mydev.personalchat.network.WsAuthResponse

class ChatRepository {
    private val api = ApiClient.api
    /**
     * Blank means no token is known yet, and ensureCsrf will then fetch one before the next write.
     * Each me() result overwrites it, and a null token from the server turns it back into an empty
     * string.
     */
    private var csrfToken: String = ""

    /**
     * Calls me() and then rooms(). Only the rooms response's ok flag is checked, and the me()
     * result is used as it arrives. Any exception from either call reaches the caller unchanged.
     */
    suspend fun bootstrap(): ChatBootstrapData {
        val meResponse = api.me()
        // Storing the token here lets later writes pass ensureCsrf without another me() request.
        csrfToken = meResponse.csrfToken.orEmpty()

        val roomsResponse = api.rooms()
        if (!roomsResponse.ok) {
            throw IllegalStateException(roomsResponse.error ?: "Rooms loading failed")
        }

        // With no user in the response, the id falls back to 0, the names to empty strings, and
        // admin status to false. The active room is the one the server says the user is in.
        return ChatBootstrapData(
            rooms = roomsResponse.rooms,
            activeRoom = meResponse.activeRoom,
            currentUserId = meResponse.user?.id ?: 0L,
            currentLoginUsername = meResponse.user?.username.orEmpty(),
            currentDisplayName = meResponse.user?.displayName.orEmpty(),
            currentIsAdmin = (meResponse.user?.isAdmin ?: 0) == 1
        )
    }

    /**
     * The returned name is read back from a fresh me() call, not taken from the argument. It is
     * the name as the server holds it after the update, or an empty string if no user comes back.
     */
    suspend fun updateNickname(displayName: String): String {
        val response = withCsrfRetry {
            ensureCsrf()
            api.profileNickname(csrfToken, ProfileNicknameRequest(displayName = displayName))
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Nickname update failed")
        }

        // This second me() also replaces the stored CSRF token, so later writes use whatever token
        // the server issues at this point.
        val me = api.me()
        csrfToken = me.csrfToken.orEmpty()
        return me.user?.displayName.orEmpty()
    }

    suspend fun refreshRooms(): List<ApiRoom> {
        val response = api.rooms()
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Rooms loading failed")
        }
        return response.rooms
    }

    /**
     * The password defaults to an empty string when the caller gives none. Both ok and a non-null
     * room are required. For example, ok=true with room=null and no error text throws "Room join
     * failed".
     */
    suspend fun joinRoom(roomId: Long, fromRoomId: Long, password: String = ""): ApiRoom {
        val response = withCsrfRetry {
            ensureCsrf()
            api.joinRoom(
                csrfToken = csrfToken,
                body = RoomJoinRequest(roomId = roomId, password = password, fromRoomId = fromRoomId)
            )
        }

        if (!response.ok || response.room == null) {
            throw IllegalStateException(response.error ?: "Room join failed")
        }

        return response.room
    }

    /**
     * Name, key and icon are trimmed, and a blank icon becomes "chat". For example, "  " gives
     * "chat" and " star " gives "star". isPrivate is sent as given.
     */
    suspend fun createRoom(roomName: String, roomKey: String = "", roomIcon: String = "chat", isPrivate: Boolean = false): ApiRoom {
        val response = withCsrfRetry {
            ensureCsrf()
            api.createRoom(
                csrfToken = csrfToken,
                body = RoomCreateRequest(
                    roomName = roomName.trim(),
                    roomKey = roomKey.trim(),
                    roomIcon = roomIcon.trim().ifBlank { "chat" },
                    isPrivate = isPrivate
                )
            )
        }

        if (!response.ok || response.room == null) {
            throw IllegalStateException(response.error ?: "Room create failed")
        }

        return response.room
    }

    /**
     * Uses the same icon rule as createRoom, and the room returned is the server's copy after the
     * update.
     */
    suspend fun updateRoom(roomId: Long, roomName: String, roomIcon: String = "chat"): ApiRoom {
        val response = withCsrfRetry {
            ensureCsrf()
            api.updateRoom(
                csrfToken = csrfToken,
                body = RoomUpdateRequest(roomId = roomId, roomName = roomName.trim(), roomIcon = roomIcon.trim().ifBlank { "chat" })
            )
        }

        if (!response.ok || response.room == null) {
            throw IllegalStateException(response.error ?: "Room update failed")
        }

        return response.room
    }

    /**
     * Only the ok flag is checked, and nothing is returned on success.
     */
    suspend fun deleteRoom(roomId: Long) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.deleteRoom(csrfToken, RoomDeleteRequest(roomId = roomId))
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Room delete failed")
        }
    }

    /**
     * Returns the room as the server reports it after the block flag changes. A missing room
     * counts as a failure even when ok is true.
     */
    suspend fun blockRoom(roomId: Long, isBlocked: Boolean): ApiRoom {
        val response = withCsrfRetry {
            ensureCsrf()
            api.blockRoom(csrfToken, RoomBlockRequest(roomId = roomId, isBlocked = isBlocked))
        }

        if (!response.ok || response.room == null) {
            throw IllegalStateException(response.error ?: "Room block update failed")
        }

        return response.room
    }

    suspend fun leaveRoom(roomId: Long) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.leaveRoom(csrfToken, RoomLeaveRequest(roomId = roomId))
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Room leave failed")
        }
    }

    /**
     * afterId is passed to the server as given. Only the value 1 makes canViewMessages true, and a
     * missing value also counts as 1. So null gives true, while 0 or 2 give false.
     */
    suspend fun loadMessages(roomId: Long, afterId: Long): MessagesPayload {
        val response = api.messages(roomId = roomId, afterId = afterId)
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Messages loading failed")
        }
        return MessagesPayload(
            messages = response.messages,
            canViewMessages = (response.canViewMessages ?: 1) == 1
        )
    }

    /**
     * Plain read with no CSRF token, so a 419 here is not retried.
     */
    suspend fun loadRoomUsers(roomId: Long): List<ApiRoomUser> {
        val response = api.roomUsers(roomId = roomId)
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Room users loading failed")
        }
        return response.users
    }

    /**
     * The query is trimmed before sending, and success returns nothing.
     */
    suspend fun inviteRoomUser(roomId: Long, query: String) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.inviteRoomUser(
                csrfToken = csrfToken,
                body = RoomInviteRequest(roomId = roomId, query = query.trim())
            )
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Room invite failed")
        }
    }

    suspend fun revokeRoomInvite(roomId: Long, userId: Long) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.revokeRoomInvite(
                csrfToken = csrfToken,
                body = RoomInviteRevokeRequest(roomId = roomId, userId = userId)
            )
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Invite revoke failed")
        }
    }

    /**
     * Read request with no token. The query is trimmed the same way as in inviteRoomUser, so
     * suggestions and invites see the same text.
     */
    suspend fun suggestRoomInviteUsers(roomId: Long, query: String): List<ApiInviteSuggestion> {
        val response = api.roomInviteSuggest(roomId = roomId, query = query.trim())
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Invite suggestions loading failed")
        }
        return response.suggestions
    }

    /**
     * The text is sent untrimmed. recipientUsername defaults to an empty string and
     * replyToMessageId to null, and both are passed through as they are. Success needs a non-null
     * message in the response.
     */
    suspend fun sendMessage(roomId: Long, text: String, recipientUsername: String = "", replyToMessageId: Long? = null): ApiMessage {
        val response = withCsrfRetry {
            ensureCsrf()
            api.sendMessage(
                csrfToken = csrfToken,
                body = SendMessageRequest(
                    roomId = roomId,
                    message = text,
                    recipientUsername = recipientUsername,
                    replyToMessageId = replyToMessageId
                )
            )
        }

        if (!response.ok || response.message == null) {
            throw IllegalStateException(response.error ?: "Message send failed")
        }

        return response.message
    }

    /**
     * The caller supplies the image already Base64-encoded along with its MIME type. Nothing here
     * checks either value, and the caption defaults to an empty string.
     */
    suspend fun sendImage(
        roomId: Long,
        imageBase64: String,
        mimeType: String,
        message: String = "",
        recipientUsername: String = "",
        replyToMessageId: Long? = null
    ): ApiMessage {
        val response = withCsrfRetry {
            ensureCsrf()
            api.sendImage(
                csrfToken = csrfToken,
                body = SendImageRequest(
                    roomId = roomId,
                    recipientUsername = recipientUsername,
                    message = message,
                    imageBase64 = imageBase64,
                    mimeType = mimeType,
                    replyToMessageId = replyToMessageId
                )
            )
        }

        if (!response.ok || response.message == null) {
            throw IllegalStateException(response.error ?: "Image send failed")
        }

        return response.message
    }

    /**
     * Same flow as sendImage, for audio. durationMs is passed through unchecked.
     */
    suspend fun sendVoice(
        roomId: Long,
        audioBase64: String,
        mimeType: String,
        durationMs: Long,
        recipientUsername: String = "",
        replyToMessageId: Long? = null
    ): ApiMessage {
        val response = withCsrfRetry {
            ensureCsrf()
            api.sendVoice(
                csrfToken = csrfToken,
                body = SendVoiceRequest(
                    roomId = roomId,
                    recipientUsername = recipientUsername,
                    audioBase64 = audioBase64,
                    mimeType = mimeType,
                    durationMs = durationMs,
                    replyToMessageId = replyToMessageId
                )
            )
        }

        if (!response.ok || response.message == null) {
            throw IllegalStateException(response.error ?: "Voice send failed")
        }

        return response.message
    }

    /**
     * Unlike the JSON calls, this checks the HTTP status itself. A non-2xx answer throws with the
     * code, for example "Image loading failed (404)". A null body throws "Image payload is empty".
     * The whole body is read into memory with bytes().
     */
    suspend fun loadImageBytes(messageId: Long): ByteArray {
        val response = api.messageImage(messageId = messageId)
        if (!response.isSuccessful) {
            throw IllegalStateException("Image loading failed (${response.code()})")
        }
        return response.body()?.bytes() ?: throw IllegalStateException("Image payload is empty")
    }

    /**
     * Same status and empty-body rules as loadImageBytes, for voice data.
     */
    suspend fun loadVoiceBytes(messageId: Long): ByteArray {
        val response = api.messageVoice(messageId = messageId)
        if (!response.isSuccessful) {
            throw IllegalStateException("Voice loading failed (${response.code()})")
        }
        return response.body()?.bytes() ?: throw IllegalStateException("Voice payload is empty")
    }

    /**
     * Ids of zero or below are rejected before any network request. The force flag is passed
     * through to the server.
     */
    suspend fun transcribeVoice(messageId: Long, force: Boolean = false): String {
        if (messageId <= 0) {
            throw IllegalStateException("Invalid message id")
        }
        val response = withCsrfRetry {
            ensureCsrf()
            api.transcribeVoice(
                csrfToken = csrfToken,
                body = VoiceTranscribeRequest(messageId = messageId, force = force)
            )
        }
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Voice transcription failed")
        }
        // A null transcript or text becomes an empty string after trimming. For example, "  hi \n"
        // returns "hi", while "   " or a missing transcript throws "Transcription is empty".
        val text = response.transcript?.text?.trim().orEmpty()
        if (text.isBlank()) {
            throw IllegalStateException("Transcription is empty")
        }
        return text
    }

    /**
     * Returns the server's deletion payload rather than an ApiMessage. Success needs both ok and a
     * non-null message.
     */
    suspend fun deleteMessage(messageId: Long): DeletedMessagePayload {
        val response = withCsrfRetry {
            ensureCsrf()
            api.deleteMessage(csrfToken, DeleteMessageRequest(messageId = messageId))
        }

        if (!response.ok || response.message == null) {
            throw IllegalStateException(response.error ?: "Message delete failed")
        }

        return response.message
    }

    /**
     * The new text is sent untrimmed, and the edited message comes back from the server.
     */
    suspend fun editMessage(messageId: Long, message: String): ApiMessage {
        val response = withCsrfRetry {
            ensureCsrf()
            api.editMessage(csrfToken, EditMessageRequest(messageId = messageId, message = message))
        }

        if (!response.ok || response.message == null) {
            throw IllegalStateException(response.error ?: "Message edit failed")
        }

        return response.message
    }

    /**
     * Returns the reaction list from the response. Only ok is checked, so an empty list is a
     * normal result.
     */
    suspend fun reactMessage(messageId: Long, reaction: String): List<ApiMessageReaction> {
        val response = withCsrfRetry {
            ensureCsrf()
            api.reactMessage(csrfToken, MessageReactRequest(messageId = messageId, reaction = reaction))
        }

        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Message reaction failed")
        }

        return response.reactions
    }

    /**
     * Unlike the other methods, this returns the raw response without checking ok or any field.
     * The caller has to inspect the result itself.
     */
    suspend fun wsAuth(): WsAuthResponse {
        return withCsrfRetry {
            ensureCsrf()
            api.wsAuth(csrfToken = csrfToken)
        }
    }

    /**
     * Read request with no CSRF token. Only the ok flag decides success.
     */
    suspend fun adminUsers(): List<ApiAdminUser> {
        val response = api.adminUsers()
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Admin users loading failed")
        }
        return response.users
    }

    /**
     * The username is trimmed and the password is sent exactly as typed. The Boolean is sent as 1
     * or 0. Success needs a non-null user.
     */
    suspend fun adminUserCreate(username: String, password: String, isAdmin: Boolean): ApiAdminUser {
        val response = withCsrfRetry {
            ensureCsrf()
            api.adminUserCreate(
                csrfToken = csrfToken,
                body = AdminUserCreateRequest(
                    username = username.trim(),
                    password = password,
                    isAdmin = if (isAdmin) 1 else 0
                )
            )
        }
        if (!response.ok || response.user == null) {
            throw IllegalStateException(response.error ?: "Admin user create failed")
        }
        return response.user
    }

    /**
     * The username is trimmed and isAdmin is sent as 1 or 0, as in adminUserCreate.
     */
    suspend fun adminUserUpdate(id: Long, username: String, password: String, isAdmin: Boolean): ApiAdminUser {
        // A blank password is sent as null so the existing one is kept
        val normalizedPassword = password.ifBlank { null }
        val response = withCsrfRetry {
            ensureCsrf()
            api.adminUserUpdate(
                csrfToken = csrfToken,
                body = AdminUserUpdateRequest(
                    id = id,
                    username = username.trim(),
                    password = normalizedPassword,
                    isAdmin = if (isAdmin) 1 else 0
                )
            )
        }
        if (!response.ok || response.user == null) {
            throw IllegalStateException(response.error ?: "Admin user update failed")
        }
        return response.user
    }

    suspend fun adminUserDelete(id: Long) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.adminUserDelete(csrfToken, AdminUserDeleteRequest(id = id))
        }
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Admin user delete failed")
        }
    }

    /**
     * Read request with no token, failing only when ok is false.
     */
    suspend fun adminInvites(): List<ApiInviteCode> {
        val response = api.adminInvites()
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Admin invites loading failed")
        }
        return response.invites
    }

    /**
     * The code is trimmed before sending. Success needs a non-null invite.
     */
    suspend fun adminInviteCreate(code: String): ApiInviteCode {
        val response = withCsrfRetry {
            ensureCsrf()
            api.adminInviteCreate(csrfToken, AdminInviteCreateRequest(code = code.trim()))
        }
        if (!response.ok || response.invite == null) {
            throw IllegalStateException(response.error ?: "Invite create failed")
        }
        return response.invite
    }

    /**
     * Success is decided by the ok flag alone, and nothing is returned.
     */
    suspend fun adminInviteRevoke(id: Long) {
        val response = withCsrfRetry {
            ensureCsrf()
            api.adminInviteRevoke(csrfToken, AdminInviteRevokeRequest(id = id))
        }
        if (!response.ok) {
            throw IllegalStateException(response.error ?: "Invite revoke failed")
        }
    }

    /**
     * me() is only called when no token is stored. Once a token is set, it is reused until
     * withCsrfRetry refreshes it after a 419.
     */
    private suspend fun ensureCsrf() {
        if (csrfToken.isBlank()) {
            refreshCsrf()
        }
    }

    /**
     * The me() response's ok flag is not checked. A null token leaves csrfToken empty, and the
     * request that follows still runs with it.
     */
    private suspend fun refreshCsrf() {
        val response = api.me()
        csrfToken = response.csrfToken.orEmpty()
    }

    // On HTTP 419 the CSRF token is refreshed and the call is retried once
    private suspend fun <T> withCsrfRetry(call: suspend () -> T): T {
        // Each call lambda runs ensureCsrf and reads csrfToken when it is invoked, so the second
        // call() sends the token that refreshCsrf just stored.
        return try {
            call()
        } catch (error: HttpException) {
            // Any other HTTP status, and any exception that is not an HttpException, reaches the
            // caller unchanged.
            if (error.code() != 419) {
                throw error
            }
            refreshCsrf()
            // A second failure, including another 419, propagates with no further retry. For
            // example, 419 then 419 throws the second HttpException.
            call()
        }
    }
}
