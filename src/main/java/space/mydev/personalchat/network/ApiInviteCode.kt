package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * An invite code; usedBy is set once a registration used it, revokedAt once it was revoked.
 */
data class ApiInviteCode(
    @SerializedName("id") val id: Long,
    @SerializedName("code") val code: String,
    @SerializedName("used_by") val usedBy: Long? = null,
    @SerializedName("used_by_username") val usedByUsername: String? = null,
    @SerializedName("revoked_at") val revokedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
