/*
 * Seeks the active voice player to a requested offset from one message's row. It does nothing
 * unless that message is the one currently playing and a player is held in state.
 */
package space.mydev.personalchat

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiMessage

internal class VoiceSeekCallback(
    private val msg: ApiMessage,
    private val playingVoiceMessageIdState: MutableState<Long?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val itemScope: LazyItemScope,
    private val voicePlaybackDurationMsState: MutableState<Long>,
    private val voicePlaybackPositionMsState: MutableState<Long>,
) : (Long) -> Unit {
    override fun invoke(offsetMs: Long) {
        val playingVoiceMessageId = readPlayingVoiceMessageId(playingVoiceMessageIdState)
        // A seek from a row that is not playing must not move another message's audio.
        if (playingVoiceMessageId == null || playingVoiceMessageId != msg.id) {
            return
        }
        val currentPlayer = readMediaPlayer(mediaPlayerState)
        if (currentPlayer != null) {
            // The upper bound is the larger of the stored duration and the player's own, with a
            // negative player value treated as 0; for example, stored 0 and player 12000 gives
            // 12000.
            val effectiveDurationMs =
                readVoicePlaybackDurationMs(voicePlaybackDurationMsState).coerceAtLeast(currentPlayer.duration.toLong().coerceAtLeast(0L))
            // An offset of 15000 with a bound of 12000 seeks to 12000, and -50 seeks to 0.
            val target = offsetMs.coerceIn(0L, effectiveDurationMs)
            runCatching { currentPlayer.seekTo(target.toInt()) }
            // The position state is written even if seekTo throws.
            writeVoicePlaybackPositionMs(voicePlaybackPositionMsState, target)
        }
    }
}
