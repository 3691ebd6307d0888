/*
 * Holds one room record as Gson decodes it from JSON, with each property bound to its snake_case
 * key through @SerializedName.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Yes/no fields such as isPublic, isBlocked and requiresPassword are integers rather than
 * booleans; the nullable ones may be absent, and roomIcon defaults to chat.
 */
data class ApiRoom(
    @SerializedName("id") val id: Long,
    @SerializedName("room_key") val roomKey: String,
    @SerializedName("room_name") val roomName: String,
    @SerializedName("room_icon") val roomIcon: String? = "chat",
    @SerializedName("is_public") val isPublic: Int,
    @SerializedName("is_blocked") val isBlocked: Int? = 0,
    @SerializedName("is_system") val isSystem: Int,
    @SerializedName("owner_user_id") val ownerUserId: Long,
    @SerializedName("is_owner") val isOwner: Int? = null,
    @SerializedName("can_manage") val canManage: Int? = null,
    @SerializedName("requires_password") val requiresPassword: Int? = null,
    @SerializedName("online_count") val onlineCount: Int? = null,
    @SerializedName("unread_private_count") val unreadPrivateCount: Int? = null
)
