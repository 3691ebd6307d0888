/*
 * Starts a transcription for one message unless one is already running, using the shared loading
 * map as a per-message guard and launching TranscribeVoiceBlock in the given scope.
 */
package space.mydev.personalchat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.mydev.personalchat.network.ApiMessage

internal class TranscribeVoiceTrigger(
    private val voiceTranscriptLoadingByMessage: SnapshotStateMap<Long, Boolean>,
    private val msg: ApiMessage,
    private val scope: CoroutineScope,
    private val onTranscribeVoice: suspend (Long, Boolean) -> String,
    private val voiceTranscriptByMessage: SnapshotStateMap<Long, String>,
) : (Boolean) -> Unit {
    override fun invoke(force: Boolean) {
        // A repeat call while the flag is true returns at once; only TranscribeVoiceBlock clears
        // the flag, and force is passed to it unchanged.
        if (voiceTranscriptLoadingByMessage[msg.id] == true) return
        voiceTranscriptLoadingByMessage[msg.id] = true
        scope.launch(block = TranscribeVoiceBlock(voiceTranscriptLoadingByMessage, msg, onTranscribeVoice, force, voiceTranscriptByMessage))
    }
}
