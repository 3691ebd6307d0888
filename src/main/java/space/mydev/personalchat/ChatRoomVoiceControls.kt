/*
 * Renders the voice-recording controls in one of two modes, chosen by isRecordingLocked. In locked
 * mode it shows a cancel button and a send button, which call chatRoomScreenCancelRecording and
 * chatRoomScreenStopRecordingAndSend with the shared recording state holders. In unlocked mode it
 * shows only the slide-up and slide-left hints, and highlights each hint once the matching drag
 * offset passes its threshold. All recording state is in MutableState holders that the caller
 * passes in.
 */
package space.mydev.personalchat

import android.media.MediaRecorder
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The state holders are passed by reference, so the click handlers read and reset the live
 * recorder, path, flags and offsets when tapped. sendingVoice is a plain Boolean fixed when the
 * instance is built.
 */
internal class ChatRoomVoiceControls(
    private val isRecordingLocked: MutableState<Boolean>,
    private val sendingVoice: Boolean,
    private val latestOnSendVoice: State<(ByteArray, String, Long) -> Unit>,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val voiceFilePath: MutableState<String?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val recordingDragDx: MutableFloatState,
    private val recordingDragDy: MutableFloatState,
    private val recordingStartedAt: MutableState<Long>,
) {
    /**
     * The AnimatedVisibilityScope receiver limits calls to an AnimatedVisibility content block.
     * The body reads isRecordingLocked and the drag offsets, so a change to either re-runs it.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Once the recording is locked, it ends only when the user taps cancel or send.
            if (isRecordingLocked.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the label take the free width, which pushes both buttons to
                    // the row's end.
                    Text(
                        text = stringResource(R.string.voice_record_locked),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // This remember has no keys, so the lambda and the holders it captured on
                    // first composition are reused on every recomposition. Cancelling does not
                    // pass recordingStartedAt, but sending does.
                    TextButton(
                        onClick =
                            remember {
                                {
                                    chatRoomScreenCancelRecording(
                                        mediaRecorder = mediaRecorder,
                                        voiceFilePath = voiceFilePath,
                                        isRecordingVoice = isRecordingVoice,
                                        isRecordingLocked = isRecordingLocked,
                                        recordingDragDx = recordingDragDx,
                                        recordingDragDy = recordingDragDy,
                                    )
                                }
                            },
                    ) { Text(stringResource(R.string.voice_record_cancel)) }
                    // A new lambda is built only when a different latestOnSendVoice State object
                    // arrives. While sendingVoice is true, the button is disabled.
                    Button(
                        onClick =
                            remember(latestOnSendVoice) {
                                {
                                    chatRoomScreenStopRecordingAndSend(
                                        mediaRecorder = mediaRecorder,
                                        voiceFilePath = voiceFilePath,
                                        recordingStartedAt = recordingStartedAt,
                                        isRecordingVoice = isRecordingVoice,
                                        isRecordingLocked = isRecordingLocked,
                                        recordingDragDx = recordingDragDx,
                                        recordingDragDy = recordingDragDy,
                                        latestOnSendVoice = latestOnSendVoice,
                                    )
                                }
                            },
                        enabled = !sendingVoice,
                        shape = RoundedCornerShape(12.dp),
                    ) { VoiceSendButtonContent(sending = sendingVoice) }
                }
            } else {
                // Dragging far enough up cancels the recording, far enough left locks it.
                val shouldCancel = recordingDragDy.floatValue <= -120f
                // The offsets go negative upward and leftward, and the check is <= -120f, so a
                // drag of exactly 120 counts. For example, dy = -130 with dx = -40 sets
                // shouldCancel but not shouldLock. Both flags can be true together, and here they
                // only change label prefix and colour.
                val shouldLock = recordingDragDx.floatValue <= -120f
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When shouldCancel is true, a trash-can prefix and the error colour are
                    // added; otherwise the text uses the muted onSurfaceVariant colour.
                    Text(
                        text =
                            (if (shouldCancel) "🗑 " else "") +
                                stringResource(R.string.voice_record_slide_up_cancel),
                        style = MaterialTheme.typography.labelSmall,
                        color =
                            if (
                                shouldCancel
                            ) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                    // This works like the cancel hint: passing the lock threshold adds a padlock
                    // prefix and the primary colour.
                    Text(
                        text =
                            (if (shouldLock) "🔒 " else "") +
                                stringResource(R.string.voice_record_slide_left_lock),
                        style = MaterialTheme.typography.labelSmall,
                        color =
                            if (
                                shouldLock
                            ) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                }
            }
        }
    }
}
