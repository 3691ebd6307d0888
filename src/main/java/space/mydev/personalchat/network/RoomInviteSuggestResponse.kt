/*
 * Gson model of an invite-suggestion reply: an ok flag, a suggestion list defaulting to empty, and
 * an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomInviteSuggestResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("suggestions") val suggestions: List<ApiInviteSuggestion> = emptyList(),
    @SerializedName("error") val error: String? = null,
)
