/*
 * Gson request body inviting someone to a room, found through a query string.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class RoomInviteRequest(
    @SerializedName("room_id") val roomId: Long,
    @SerializedName("query") val query: String
)
