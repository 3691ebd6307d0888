/*
 * Gson maps the server's user. isAdmin stays an Int, and displayName is null when missing.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class ApiUser(
    @SerializedName("id") val id: Long,
    @SerializedName("username") val username: String,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("is_admin") val isAdmin: Int
)
