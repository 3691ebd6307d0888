/*
 * Pointer-input handler for a hold-to-record voice button. A press either stops and sends a locked
 * recording, or starts a new recording and then follows that pointer until it lifts. On release,
 * the drag decides whether the recording stays locked, is cancelled or is sent. Recording state
 * lives in shared Compose states that the chatRoomScreen helpers read and write. The latest*
 * states are read on each gesture, so a long-lived pointer handler sees current values.
 */
package space.mydev.personalchat

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

internal class VoiceRecordGestureLambda(
    val editingMessageId: Long?,
    private val latestCanCompose: State<Boolean>,
    private val latestSendingVoice: State<Boolean>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val isRecordingLocked: MutableState<Boolean>,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val voiceFilePath: MutableState<String?>,
    private val recordingStartedAt: MutableState<Long>,
    private val recordingDragDx: MutableFloatState,
    private val recordingDragDy: MutableFloatState,
    private val latestOnSendVoice: State<Function3<ByteArray, String, Long, Unit>>,
    private val context: Context,
) {

    suspend fun AwaitPointerEventScope.invoke() {
        // editingMessageId is a plain value captured at construction. It is checked before waiting
        // for a press, so while editing the handler returns without reading any pointer event.
        if (editingMessageId != null) {
            return
        }
        // requireUnconsumed = false lets the press count even if another handler has already
        // consumed the down event.
        val initialDown = awaitFirstDown(requireUnconsumed = false)
        if (!readLatestCanCompose(latestCanCompose)) {
            return
        }
        if (readLatestSendingVoice(latestSendingVoice)) {
            return
        }
        // A press during a locked recording acts as the stop button. The recording is sent at
        // once, then the loop waits for that same pointer to lift so the release is not handled as
        // a new gesture.
        if (readIsRecordingVoice(isRecordingVoice) && readIsRecordingLocked(isRecordingLocked)) {
            chatRoomScreenStopRecordingAndSend(
                mediaRecorder,
                voiceFilePath,
                recordingStartedAt,
                isRecordingVoice,
                isRecordingLocked,
                recordingDragDx,
                recordingDragDy,
                latestOnSendVoice
            )
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == initialDown.id }
                if (change != null && change.changedToUpIgnoreConsumed()) {
                    return
                }
            }
        }
        // A recording that is running but not locked is already driven by another gesture, so this
        // press is ignored.
        if (readIsRecordingVoice(isRecordingVoice)) {
            return
        }
        if (!chatRoomScreenStartVoiceRecording(
                context,
                mediaRecorder,
                voiceFilePath,
                recordingStartedAt,
                isRecordingVoice
            )
        ) {
            // If starting fails, there is no recording to track and the gesture ends without drag
            // handling.
            return
        }
        var cancelled = false
        var locked = false
        while (true) {
            // Events for other pointers are skipped. Offsets are measured in pixels from the
            // initial down position of this pointer only.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == initialDown.id }
            if (change != null) {
                writeRecordingDragDx(recordingDragDx, change.position.x - initialDown.position.x)
                writeRecordingDragDy(recordingDragDy, change.position.y - initialDown.position.y)
                // Dragging 120px left locks the recording; dragging 120px up (while unlocked) cancels it.
                if (!locked && readRecordingDragDx(recordingDragDx) <= -120.0f) {
                    writeIsRecordingLocked(isRecordingLocked, true)
                    locked = true
                }
                // Example: dx = -130 and dy = -130 in the same event lock first, so that event
                // does not cancel. Once cancelled is set it stays set even if the finger moves
                // back down. A later lock still wins at release, because locked is checked first.
                if (!locked && readRecordingDragDy(recordingDragDy) <= -120.0f) {
                    cancelled = true
                }
                if (change.changedToUpIgnoreConsumed()) {
                    // On release while locked, only the drag offsets reset; the recording keeps
                    // running until a later press reaches the locked branch above.
                    if (locked) {
                        writeRecordingDragDx(recordingDragDx, 0.0f)
                        writeRecordingDragDy(recordingDragDy, 0.0f)
                    } else if (cancelled) {
                        chatRoomScreenCancelRecording(
                            mediaRecorder,
                            voiceFilePath,
                            isRecordingVoice,
                            isRecordingLocked,
                            recordingDragDx,
                            recordingDragDy
                        )
                    } else {
                        chatRoomScreenStopRecordingAndSend(
                            mediaRecorder,
                            voiceFilePath,
                            recordingStartedAt,
                            isRecordingVoice,
                            isRecordingLocked,
                            recordingDragDx,
                            recordingDragDy,
                            latestOnSendVoice
                        )
                    }
                    return
                }
            }
        }
    }
}
