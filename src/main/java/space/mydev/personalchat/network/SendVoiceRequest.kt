/*
 * Gson request body for posting a voice clip to a room, with the audio sent inline as Base64
 * alongside its MIME type.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * durationMs must always be given, since it has no default.
 */
data class SendVoiceRequest(
    @SerializedName("room_id")
    val roomId: Long,
    @SerializedName("recipient_username")
    val recipientUsername: String = "",
    @SerializedName("audio_base64")
    val audioBase64: String,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("duration_ms")
    val durationMs: Long,
    @SerializedName("reply_to_message_id")
    val replyToMessageId: Long? = null,
)
