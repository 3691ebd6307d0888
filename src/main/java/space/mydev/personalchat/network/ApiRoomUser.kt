/*
 * Holds one user entry for a room as Gson decodes it from JSON, with each property bound to its
 * snake_case key.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * isOnline and canRevokeInvite are integer flags; presenceStatus defaults to offline and
 * activeInviteCount to zero.
 */
data class ApiRoomUser(
    @SerializedName("id") val id: Long,
    @SerializedName("login_username") val loginUsername: String,
    @SerializedName("username") val username: String,
    @SerializedName("membership_role") val membershipRole: String? = null,
    @SerializedName("active_invite_count") val activeInviteCount: Int? = 0,
    @SerializedName("can_revoke_invite") val canRevokeInvite: Int? = 0,
    @SerializedName("is_online") val isOnline: Int = 0,
    @SerializedName("presence_status") val presenceStatus: String = "offline"
)
