/*
 * Gson request body revoking a user's invite to a room, both by id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomInviteRevokeRequest(
    @SerializedName("room_id") val roomId: Long,
    @SerializedName("user_id") val userId: Long
)
