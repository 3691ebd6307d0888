package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * A user that may be invited to a room, by login name and display name.
 */
data class ApiInviteSuggestion(
    @SerializedName("username") val username: String,
    @SerializedName("display_name") val displayName: String
)
