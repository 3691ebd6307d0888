/*
 * Gson request body for posting a text message to a room, optionally naming a recipient and a
 * replied-to message id.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("room_id")
    val roomId: Long,
    @SerializedName("message")
    val message: String,
    @SerializedName("recipient_username")
    val recipientUsername: String = "",
    @SerializedName("reply_to_message_id")
    val replyToMessageId: Long? = null,
)
