package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * A user as the admin panel lists it; isAdmin is an Int flag, compare it against 0.
 */
data class ApiAdminUser(
    @SerializedName("id") val id: Long,
    @SerializedName("username") val username: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("is_admin") val isAdmin: Int = 0
)
