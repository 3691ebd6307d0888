/*
 * Turns one pointer's press and drag across the element into seek positions, reporting one on the
 * press and one for each later event until that pointer lifts.
 */
package space.mydev.personalchat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

internal class SeekGestureLambda(
    private val onVoiceSeekTo: (Long) -> Unit,
    private val safeDuration: Long
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        // Keeping the width at least 1 avoids dividing by zero on an unmeasured element.
        val width = size.width.toFloat().coerceAtLeast(1f)

        // Maps a horizontal touch position to a playback position.
        fun seekToX(x: Float) {
            // For example, width 200, x 50 and safeDuration 60000 give a seek to 15000. Touches
            // outside the element clamp to 0 or the full duration.
            val ratio = (x / width).coerceIn(0f, 1f)
            onVoiceSeekTo((safeDuration * ratio).toLong())
        }

        seekToX(down.position.x)

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: continue
            change.consume()
            seekToX(change.position.x)
            // The lift position is sought before the loop ends.
            if (change.changedToUpIgnoreConsumed()) {
                break
            }
        }
    }
}
