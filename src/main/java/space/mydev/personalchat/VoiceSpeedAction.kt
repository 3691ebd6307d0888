/*
 * Steps a shared voice speed index on each call and, if this message is playing, applies the new
 * speed to the current player.
 */
package space.mydev.personalchat

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import space.mydev.personalchat.network.ApiMessage

internal class VoiceSpeedAction(
    private val voiceSpeedOptions: List<Float>,
    private val msg: ApiMessage,
    private val voiceSpeedIndex: MutableIntState,
    private val playingVoiceMessageId: MutableState<Long?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val itemScope: LazyItemScope,
) : () -> Unit {
    override fun invoke() {
        // Wraps to 0 after the last option: with three options, index 2 becomes 0.
        voiceSpeedIndex.intValue = (voiceSpeedIndex.intValue + 1) % voiceSpeedOptions.size
        val playing = playingVoiceMessageId.value
        // Apply the new speed right away only if this message is the one playing
        if (playing == msg.id) {
            // With no player only the index changes, and a failed speed update is swallowed
            // without undoing the index.
            mediaPlayer.value?.let { mp ->
                runCatching {
                    mp.playbackParams = mp.playbackParams.setSpeed(voiceSpeedOptions[voiceSpeedIndex.intValue])
                }
            }
        }
    }
}
