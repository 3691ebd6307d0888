/*
 * Resets shared voice playback state when a MediaPlayer finishes. Position and duration go to
 * zero, no message is marked as playing, and the player held in state is released and cleared.
 */
package space.mydev.personalchat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class VoicePlaybackCompletionListener(
    private val voicePlaybackPositionMsState: MutableState<Long>,
    private val voicePlaybackDurationMsState: MutableState<Long>,
    private val playingVoiceMessageIdState: MutableState<Long?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        writeVoicePlaybackPositionMs(voicePlaybackPositionMsState, 0L)
        writeVoicePlaybackDurationMs(voicePlaybackDurationMsState, 0L)
        writePlayingVoiceMessageId(playingVoiceMessageIdState, null)
        // The player released is the one held in state, not the callback argument; errors from
        // release are swallowed, so the state is still set to null.
        readMediaPlayer(mediaPlayerState)?.let {
            runCatching { it.release() }
        }
        writeMediaPlayer(mediaPlayerState, null)
    }
}
