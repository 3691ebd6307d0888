/*
 * Reply to login and register. Gson leaves user or error null when omitted.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("user") val user: ApiUser?,
    @SerializedName("error") val error: String?
)
