/*
 * Transcript nested in VoiceTranscribeResponse, with nullable text and lang fields.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class VoiceTranscriptPayload(
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("lang")
    val lang: String? = null,
)
