/*
 * Gson-parsed invite creation result: an ok flag, plus an optional invite and optional error text.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminInviteCreateResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("invite") val invite: ApiInviteCode? = null,
    @SerializedName("error") val error: String? = null
)
