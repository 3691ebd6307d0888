/*
 * Reply listing a room's users: an ok flag, users defaulting to empty, and an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomUsersResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("users") val users: List<ApiRoomUser> = emptyList(),
    @SerializedName("error") val error: String? = null,
)
