/*
 * Holds one chat message as read from the server's JSON, with each Kotlin property tied to its
 * snake_case key through Gson's SerializedName. Reactions come nested as a list of
 * ApiMessageReaction objects.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Edit, reply, permission and reaction fields have defaults, so code can build an instance without
 * them; deletion, recipient and voice fields are nullable but have no default, so callers must
 * pass them. isPrivate, canDelete and canEdit are Int, not Boolean.
 */
data class ApiMessage(
    @SerializedName("id")
    val id: Long,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("edited_at")
    val editedAt: String? = null,
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("username")
    val username: String,
    @SerializedName("login_username")
    val loginUsername: String?,
    @SerializedName("message_type")
    val messageType: String,
    @SerializedName("body")
    val body: String?,
    @SerializedName("deleted_at")
    val deletedAt: String?,
    @SerializedName("deleted_by_username")
    val deletedByUsername: String?,
    @SerializedName("is_private")
    val isPrivate: Int,
    @SerializedName("recipient_user_id")
    val recipientUserId: Long?,
    @SerializedName("recipient_login_username")
    val recipientLoginUsername: String?,
    @SerializedName("recipient_username")
    val recipientUsername: String?,
    @SerializedName("voice_duration_ms")
    val voiceDurationMs: Long?,
    @SerializedName("reply_to_message_id")
    val replyToMessageId: Long? = null,
    @SerializedName("reply_to_username")
    val replyToUsername: String? = null,
    @SerializedName("reply_to_body")
    val replyToBody: String? = null,
    @SerializedName("reply_to_message_type")
    val replyToMessageType: String? = null,
    @SerializedName("can_delete")
    val canDelete: Int = 0,
    @SerializedName("can_edit")
    val canEdit: Int = 0,
    @SerializedName("reactions")
    val reactions: List<ApiMessageReaction>? = emptyList()
)
