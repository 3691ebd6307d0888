/*
 * Gson request body for posting an image to a room, with the image carried inline as Base64 text
 * alongside its MIME type.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Only roomId, imageBase64 and mimeType have no default.
 */
data class SendImageRequest(
    @SerializedName("room_id")
    val roomId: Long,
    @SerializedName("recipient_username")
    val recipientUsername: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("image_base64")
    val imageBase64: String,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("reply_to_message_id")
    val replyToMessageId: Long? = null,
)
