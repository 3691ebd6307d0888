package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Body for editing a user; a null password keeps the current one.
 */
data class AdminUserUpdateRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String?,
    @SerializedName("is_admin") val isAdmin: Int
)
