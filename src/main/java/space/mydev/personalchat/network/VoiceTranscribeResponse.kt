/*
 * Gson shape of a transcription reply: ok and cached flags, an optional VoiceTranscriptPayload,
 * and an optional error.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class VoiceTranscribeResponse(
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("cached")
    val cached: Boolean = false,
    @SerializedName("transcript")
    val transcript: VoiceTranscriptPayload? = null,
    @SerializedName("error")
    val error: String? = null,
)
