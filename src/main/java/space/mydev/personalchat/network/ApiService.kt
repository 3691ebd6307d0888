/*
 * Declares the Retrofit contract for the chat backend's PHP endpoints, each as a suspend function
 * that makes its HTTP call from a coroutine. Every POST takes an X-CSRF-Token header from the
 * caller, while GETs take only query parameters. A token must therefore be in hand before any
 * state-changing call, even login and register. The paths have no leading slash, so they resolve
 * beneath the base URL's path.
 */
package space.mydev.personalchat.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * When a call is awaited, a typed reply throws HttpException on a non-2xx status. Only the two
 * media downloads wrap their result in Response instead.
 */
interface ApiService {
    /**
     * Login and register both decode into AuthResponse.
     */
    @POST("api/login.php")
    suspend fun login(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: LoginRequest
    ): AuthResponse

    /**
     * Callers may omit the body, and the default empty map is still serialized and sent.
     */
    @POST("api/ws_auth.php")
    suspend fun wsAuth(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: Map<String, String> = emptyMap()
    ): WsAuthResponse

    @POST("api/register.php")
    suspend fun register(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RegisterRequest
    ): AuthResponse

    /**
     * Takes no arguments, so the user it reports is identified by nothing passed here.
     */
    @GET("api/me.php")
    suspend fun me(): MeResponse

    /**
     * Uses the same empty-body default as wsAuth.
     */
    @POST("api/logout.php")
    suspend fun logout(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: Map<String, String> = emptyMap()
    ): EmptyOkResponse

    @GET("api/rooms.php")
    suspend fun rooms(): RoomsResponse

    @POST("api/room_create.php")
    suspend fun createRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomCreateRequest
    ): RoomCreateResponse

    @POST("api/room_update.php")
    suspend fun updateRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomUpdateRequest
    ): RoomMutationResponse

    @POST("api/room_join.php")
    suspend fun joinRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomJoinRequest
    ): RoomJoinResponse

    /**
     * Both values go into the query string, and an empty query is still sent as q with no value.
     */
    @GET("api/room_invite_suggest.php")
    suspend fun roomInviteSuggest(
        @Query("room_id") roomId: Long,
        @Query("q") query: String
    ): RoomInviteSuggestResponse

    @POST("api/room_invite_user.php")
    suspend fun inviteRoomUser(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomInviteRequest
    ): EmptyOkResponse

    @POST("api/room_invite_revoke.php")
    suspend fun revokeRoomInvite(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomInviteRevokeRequest
    ): EmptyOkResponse

    @POST("api/room_leave.php")
    suspend fun leaveRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomLeaveRequest
    ): EmptyOkResponse

    /**
     * Returns RoomMutationResponse like updateRoom, whereas leaving and deleting a room return
     * only EmptyOkResponse.
     */
    @POST("api/room_block.php")
    suspend fun blockRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomBlockRequest
    ): RoomMutationResponse

    @POST("api/room_delete.php")
    suspend fun deleteRoom(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: RoomDeleteRequest
    ): EmptyOkResponse

    /**
     * Omitting afterId still sends after_id=0, because Retrofit includes every non-null query
     * value.
     */
    @GET("api/messages.php")
    suspend fun messages(
        @Query("room_id") roomId: Long,
        @Query("after_id") afterId: Long = 0L
    ): MessagesResponse

    @GET("api/room_users.php")
    suspend fun roomUsers(
        @Query("room_id") roomId: Long
    ): RoomUsersResponse

    @POST("api/send.php")
    suspend fun sendMessage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: SendMessageRequest
    ): SendMessageResponse

    @POST("api/message_edit.php")
    suspend fun editMessage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: EditMessageRequest
    ): EditMessageResponse

    /**
     * Unlike the room removals, this reply carries a payload describing the deleted message.
     */
    @POST("api/message_delete.php")
    suspend fun deleteMessage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: DeleteMessageRequest
    ): DeleteMessageResponse

    /**
     * Image and voice uploads travel in the request body rather than as multipart, and they reply
     * with the same type as a text send.
     */
    @POST("api/send_image.php")
    suspend fun sendImage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: SendImageRequest
    ): SendMessageResponse

    @POST("api/send_voice.php")
    suspend fun sendVoice(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: SendVoiceRequest
    ): SendMessageResponse

    @POST("api/voice_transcribe.php")
    suspend fun transcribeVoice(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: VoiceTranscribeRequest
    ): VoiceTranscribeResponse

    /**
     * Returns the raw Response, so the caller reads the status and bytes itself. No HttpException
     * is thrown for error statuses, and the body must be closed after use.
     */
    @GET("api/message_image.php")
    suspend fun messageImage(
        @Query("message_id") messageId: Long
    ): Response<ResponseBody>

    /**
     * Follows the same raw-download contract as messageImage.
     */
    @GET("api/message_voice.php")
    suspend fun messageVoice(
        @Query("message_id") messageId: Long
    ): Response<ResponseBody>

    @POST("api/message_react.php")
    suspend fun reactMessage(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: MessageReactRequest
    ): MessageReactResponse

    @POST("api/profile_nickname.php")
    suspend fun profileNickname(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: ProfileNicknameRequest
    ): EmptyOkResponse

    /**
     * Upsert and delete share DeviceTokenRequest, so a delete also sends the platform and app
     * version defaults.
     */
    @POST("api/device_token_upsert.php")
    suspend fun upsertDeviceToken(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: DeviceTokenRequest
    ): EmptyOkResponse

    @POST("api/device_token_delete.php")
    suspend fun deleteDeviceToken(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: DeviceTokenRequest
    ): EmptyOkResponse

    /**
     * Admin endpoints live under api/admin/, and nothing in this contract restricts who may call
     * them.
     */
    @GET("api/admin/users.php")
    suspend fun adminUsers(): AdminUsersResponse

    @POST("api/admin/user_create.php")
    suspend fun adminUserCreate(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: AdminUserCreateRequest
    ): AdminUserMutationResponse

    @POST("api/admin/user_update.php")
    suspend fun adminUserUpdate(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: AdminUserUpdateRequest
    ): AdminUserMutationResponse

    @POST("api/admin/user_delete.php")
    suspend fun adminUserDelete(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: AdminUserDeleteRequest
    ): EmptyOkResponse

    @GET("api/admin/invites.php")
    suspend fun adminInvites(): AdminInvitesResponse

    @POST("api/admin/invite_create.php")
    suspend fun adminInviteCreate(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: AdminInviteCreateRequest
    ): AdminInviteCreateResponse

    @POST("api/admin/invite_revoke.php")
    suspend fun adminInviteRevoke(
        @Header("X-CSRF-Token") csrfToken: String,
        @Body body: AdminInviteRevokeRequest
    ): EmptyOkResponse
}
