/*
 * Requests a transcript of one message by its id; force defaults to false.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class VoiceTranscribeRequest(
    @SerializedName("message_id")
    val messageId: Long,
    @SerializedName("force")
    val force: Boolean = false,
)
