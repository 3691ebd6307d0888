/*
 * Gson body for creating a user; the admin flag is sent as an Int under is_admin.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminUserCreateRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("is_admin") val isAdmin: Int
)
