/*
 * Gson request body that sets the user's display name, empty by default.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class ProfileNicknameRequest(
    @SerializedName("display_name") val displayName: String = ""
)
