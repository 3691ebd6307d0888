/*
 * Starts or stops voice message playback in a coroutine on the given scope. Tapping the message
 * that is already playing stops it. Otherwise onLoadVoice fetches the bytes, which are written to
 * a cache file and played by a new MediaPlayer that replaces any earlier one. Along the way the
 * shared Compose states for the player, the playing and loading ids, the position and the duration
 * are updated, and the completion listener gets those same states.
 */
package space.mydev.personalchat

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import space.mydev.personalchat.network.ApiMessage

internal class PlayVoiceMessageAction(
    private val scope: CoroutineScope,
    private val msg: ApiMessage,
    private val playingVoiceMessageId: MutableState<Long?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val voicePlaybackPositionMs: MutableState<Long>,
    private val voicePlaybackDurationMs: MutableState<Long>,
    private val mediaLoadingVoiceId: MutableState<Long?>,
    private val onLoadVoice: suspend (Long) -> ByteArray?,
    private val context: Context,
    private val voiceSpeedOptions: List<Float>,
    private val voiceSpeedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Tapping the message that is already playing stops playback.
            if (playingVoiceMessageId.value == msg.id) {
                // runCatching swallows errors from stop or release, and the block evaluates to
                // null so the stored player is cleared.
                writeMediaPlayer(mediaPlayer, run {
                    mediaPlayer.value?.let { m ->
                        runCatching {
                            m.stop()
                            m.release()
                        }
                    }
                    null
                })
                writePlayingVoiceMessageId(playingVoiceMessageId, null)
                writeVoicePlaybackPositionMs(voicePlaybackPositionMs, 0L)
                writeVoicePlaybackDurationMs(voicePlaybackDurationMs, 0L)
            } else {
                // The loading id is set before the fetch and is cleared at the end on success and
                // failure alike.
                writeMediaLoadingVoiceId(mediaLoadingVoiceId, msg.id)
                val result = runCatching {
                    // A null result from onLoadVoice throws IllegalStateException, which sends
                    // control to the failure branch below.
                    val bytes = checkNotNull(onLoadVoice(msg.id))
                    // The suffix depends only on whether a positive duration is known; for
                    // example, a voiceDurationMs of 0 or null gives .audio.
                    val suffix = if (msg.voiceDurationMs != null && msg.voiceDurationMs > 0) ".webm" else ".audio"
                    // The random UUID keeps two loads of the same message from writing to one file
                    // name.
                    val file = File(context.cacheDir, "voice_${msg.id}_${UUID.randomUUID()}$suffix")
                    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    file
                }.mapCatching { file ->
                    mediaPlayer.value?.let { m -> runCatching { m.stop(); m.release() } }
                    // The new player is held before it opens the clip, so a failure below releases it.
                    MediaPlayer().also { mediaPlayer.value = it }.apply {
                        // The player keeps the file open, so the cached copy is deleted at once.
                        try { setDataSource(file.absolutePath) } finally { file.delete() }
                        setOnCompletionListener(VoicePlaybackCompletionListener(voicePlaybackPositionMs, voicePlaybackDurationMs, playingVoiceMessageId, mediaPlayer))
                        prepare()
                        // Speed is applied after prepare, and a failure to set it is ignored so
                        // playback still starts.
                        runCatching { playbackParams = playbackParams.setSpeed(voiceSpeedOptions[voiceSpeedIndex.value]) }
                        writeVoicePlaybackPositionMs(voicePlaybackPositionMs, 0L)
                        // Uses the larger of the stated length and the player's length, each
                        // floored at zero; for example, 4000 stated and 3950 from the player gives
                        // 4000.
                        writeVoicePlaybackDurationMs(voicePlaybackDurationMs, maxOf((msg.voiceDurationMs ?: 0L).coerceAtLeast(0L), duration.toLong().coerceAtLeast(0L)))
                        start()
                    }
                    // This is reached only if every step above succeeded.
                    writePlayingVoiceMessageId(playingVoiceMessageId, msg.id)
                }
                // On a load, write or open failure, the player is released and position, duration
                // and playing id are reset so no stale progress shows.
                if (result.exceptionOrNull() != null) {
                    // The player held at this point may be the one just created above, so it is
                    // released here.
                    mediaPlayer.value?.let { m -> runCatching { m.stop() }; m.release() }
                    writeMediaPlayer(mediaPlayer, null)
                    writeVoicePlaybackPositionMs(voicePlaybackPositionMs, 0L)
                    writeVoicePlaybackDurationMs(voicePlaybackDurationMs, 0L)
                    writePlayingVoiceMessageId(playingVoiceMessageId, null)
                }
                writeMediaLoadingVoiceId(mediaLoadingVoiceId, null)
            }
        }
    }
}
