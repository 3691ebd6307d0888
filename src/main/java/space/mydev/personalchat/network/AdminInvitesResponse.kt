/*
 * Invite list result with an ok flag; invites and error carry Kotlin defaults of an empty list and
 * null.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class AdminInvitesResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("invites") val invites: List<ApiInviteCode> = emptyList(),
    @SerializedName("error") val error: String? = null
)
