/*
 * Coroutine body that runs one transcription request for a message and stores the result in the
 * per-message transcript map. A failure is stored there as text instead of being thrown.
 */
package space.mydev.personalchat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import space.mydev.personalchat.network.ApiMessage

internal class TranscribeVoiceBlock(
    private val voiceTranscriptLoadingByMessage: SnapshotStateMap<Long, Boolean>,
    private val msg: ApiMessage,
    private val onTranscribeVoice: suspend (Long, Boolean) -> String,
    private val force: Boolean,
    private val voiceTranscriptByMessage: SnapshotStateMap<Long, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val result = runCatching { onTranscribeVoice(msg.id, force) }
        result.onSuccess { transcript ->
            voiceTranscriptByMessage[msg.id] = transcript
        }
        result.onFailure { error ->
            voiceTranscriptByMessage[msg.id] = error.message ?: "Transcription failed."
        }
        // The loading flag is cleared last, after either branch, which lets TranscribeVoiceTrigger
        // accept a new request for this message.
        voiceTranscriptLoadingByMessage.remove(msg.id)
    }
}
