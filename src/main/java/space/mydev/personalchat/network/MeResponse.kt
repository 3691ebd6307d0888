/*
 * Session check result: authentication state plus, when present, the user, CSRF token, active room
 * and any error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("authenticated")
    val authenticated: Boolean,
    @SerializedName("user")
    val user: ApiUser?,
    @SerializedName("csrfToken")
    val csrfToken: String?,
    @SerializedName("activeRoom")
    val activeRoom: ApiRoom?,
    @SerializedName("error")
    val error: String?
)
