package space.mydev.personalchat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Playback speeds the speed chip of a voice message cycles through, starting at normal speed. */
internal val VoiceSpeedOptions: List<Float> = listOf(1.0f, 1.5f, 2.0f)

/** Chip text for a playback speed: 1.0 -> "1x", 1.5 -> "1.5x". */
internal fun voiceSpeedLabel(speed: Float): String =
    if (speed % 1f == 0f) "${speed.toInt()}x" else "${speed}x"

/** Milliseconds as "m:ss"; negatives count as zero, e.g. 65000 -> "1:05". */
internal fun formatDuration(ms: Long): String {
    // Integer division drops leftover milliseconds, so 65999 -> 65 s -> "1:05". Minutes are not
    // capped, so an hour shows "60:00".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    return "${totalSeconds / 60L}:${(totalSeconds % 60L).toString().padStart(2, '0')}"
}

/** Reads the whole content behind a picked Uri; null when the provider gives no stream. */
internal fun readImageBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }

/** The longest side an uploaded image keeps; larger pictures are scaled down to it. */
private const val MAX_UPLOAD_IMAGE_SIDE = 1600

/**
 * Decodes the picked image, scales it so its longer side is at most 1600 px and re-encodes it as
 * JPEG at quality 85. Bytes that cannot be decoded or encoded are returned unchanged.
 */
internal suspend fun optimizeImageForUpload(bytes: ByteArray): ByteArray = withContext(Dispatchers.Default) {
    runCatching {
        // With inJustDecodeBounds only the size and type are read; no pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes the decoder cannot read leave a non-positive size, so they are sent as picked.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching bytes
        // Power-of-two subsampling first keeps a large photo from being decoded at full size.
        var sampleSize = 1
        // Halves until one more halving would drop below 1600, so the decoded picture stays at
        // least about 1600 px. E.g. 6000 x 4000: 3000 >= 1600 gives 2, then 1500 stops, so it
        // decodes at about 3000 x 2000.
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_UPLOAD_IMAGE_SIDE) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return@runCatching bytes
        val longest = max(decoded.width, decoded.height)
        // Only shrinks, never enlarges; a picture within 1600 px keeps its size but is still
        // re-encoded as JPEG. For 3000 x 2000 the factor is 0.533, giving 1600 x 1067.
        val scaled = if (longest > MAX_UPLOAD_IMAGE_SIDE) {
            val factor = MAX_UPLOAD_IMAGE_SIDE.toFloat() / longest
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * factor).roundToInt().coerceAtLeast(1),
                (decoded.height * factor).roundToInt().coerceAtLeast(1),
                true
            )
        } else {
            decoded
        }
        val out = ByteArrayOutputStream()
        // A failed or empty encode falls back to the picked bytes, as does any error caught by
        // runCatching.
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)) return@runCatching bytes
        out.toByteArray().takeIf { it.isNotEmpty() } ?: bytes
    }.getOrDefault(bytes)
}

/** Mime type of image bytes as the decoder sees it; JPEG when the decoder cannot tell. */
internal fun imageMimeType(bytes: ByteArray): String {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds) }
    // outMimeType stays null for bytes the decoder cannot read; that case and any non-image type
    // both report "image/jpeg".
    return bounds.outMimeType?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
}

/**
 * Starts loading one image message into imageCache unless it is cached or already loading. When
 * the load ends, successful or not, a full-screen preview waiting for this message stops loading.
 */
internal fun ensureImageLoaded(
    imageCache: SnapshotStateMap<Long, ImageBitmap>,
    imageLoadingState: SnapshotStateMap<Long, Boolean>,
    scope: CoroutineScope,
    onLoadImage: suspend (Long) -> ByteArray?,
    imagePreviewLoading: MutableState<Boolean>,
    imagePreviewMessageId: MutableState<Long?>,
    messageId: Long,
) {
    // A cached bitmap or a load in flight means no second request for the same message.
    if (imageCache[messageId] != null || imageLoadingState[messageId] == true) return
    // Marked before launching, so a second call made before the coroutine runs already sees the
    // load in flight.
    imageLoadingState[messageId] = true
    scope.launch {
        // Any failure, including cancellation, ends as null, so the loading flag below is still
        // cleared.
        val bitmap = runCatching {
            val bytes = onLoadImage(messageId) ?: return@runCatching null
            withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }.getOrNull()
        // Failed loads are not cached, so a later call tries again.
        if (bitmap != null) {
            imageCache[messageId] = bitmap
        }
        imageLoadingState.remove(messageId)
        // Only a preview waiting for this message stops its spinner; a preview opened for another
        // message keeps waiting.
        if (imagePreviewMessageId.value == messageId) {
            imagePreviewLoading.value = false
        }
    }
}

/** Tags the microphone permission request; the result is not handled, the next press retries. */
private const val RECORD_AUDIO_REQUEST_CODE = 2002

/**
 * Walks the ContextWrapper chain, since the given context may wrap the Activity; null when none is
 * found.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Starts recording AAC in an MPEG-4 container into a new cache file. Without the RECORD_AUDIO
 * permission it asks for it and starts nothing. Returns whether the recorder is running.
 */
internal fun chatRoomScreenStartVoiceRecording(
    context: Context,
    mediaRecorder: MutableState<MediaRecorder?>,
    voiceFilePath: MutableState<String?>,
    recordingStartedAt: MutableState<Long>,
    isRecordingVoice: MutableState<Boolean>,
): Boolean {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // With no Activity no permission dialog can be shown; the call still reports failure.
        context.findActivity()?.let { activity ->
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                RECORD_AUDIO_REQUEST_CODE,
            )
        }
        return false
    }
    // Gets a unique name in the app cache. When no file can be created, nothing starts and no
    // state changes.
    val file = runCatching { File.createTempFile("voice_record_", ".m4a", context.cacheDir) }.getOrNull()
        ?: return false
    // The context-taking constructor exists from API level S; older levels use the deprecated one.
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
    val started = runCatching {
        // MediaRecorder requires this order: source, then output format, then encoder and its
        // settings, then prepare and start. Setting the encoder before the format throws.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 64 kbit/s is about 8 KB per second, so a one-minute clip is roughly 480 KB.
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setAudioSamplingRate(44_100)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
    }.isSuccess
    // On failure the half-configured recorder is released and the empty file removed. The states
    // stay untouched, so the UI never shows a recording.
    if (!started) {
        runCatching { recorder.release() }
        file.delete()
        return false
    }
    mediaRecorder.value = recorder
    voiceFilePath.value = file.absolutePath
    // elapsedRealtime is monotonic, so a clock change during recording cannot skew the measured
    // duration.
    recordingStartedAt.value = SystemClock.elapsedRealtime()
    isRecordingVoice.value = true
    return true
}

/** Stops and releases the recorder and clears every recording state; returns the file path. */
private fun finishRecording(
    mediaRecorder: MutableState<MediaRecorder?>,
    voiceFilePath: MutableState<String?>,
    isRecordingVoice: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    recordingDragDx: MutableFloatState,
    recordingDragDy: MutableFloatState,
): String? {
    // Stopping a recording that captured nothing throws; the recorder is released either way.
    mediaRecorder.value?.let { recorder ->
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
    }
    val path = voiceFilePath.value
    mediaRecorder.value = null
    voiceFilePath.value = null
    isRecordingVoice.value = false
    isRecordingLocked.value = false
    recordingDragDx.floatValue = 0f
    recordingDragDy.floatValue = 0f
    return path
}

/**
 * Ends the recording and hands its bytes, "audio/mp4" and the recorded time to onSendVoice; the
 * cache file is deleted afterwards. Too short clips are refused by the receiver of onSendVoice.
 */
internal fun chatRoomScreenStopRecordingAndSend(
    mediaRecorder: MutableState<MediaRecorder?>,
    voiceFilePath: MutableState<String?>,
    recordingStartedAt: MutableState<Long>,
    isRecordingVoice: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    recordingDragDx: MutableFloatState,
    recordingDragDy: MutableFloatState,
    latestOnSendVoice: State<(ByteArray, String, Long) -> Unit>,
) {
    // Without a running recorder, e.g. on a second stop, this does nothing.
    if (mediaRecorder.value == null) return
    // Measured before stopping, from when recording started: started at 10000 ms and stopped at
    // 13500 ms gives 3500 ms.
    val durationMs = (SystemClock.elapsedRealtime() - recordingStartedAt.value).coerceAtLeast(0L)
    val path = finishRecording(
        mediaRecorder, voiceFilePath, isRecordingVoice, isRecordingLocked, recordingDragDx, recordingDragDy
    ) ?: return
    val file = File(path)
    // The file is deleted whether or not it could be read; an unreadable file sends nothing.
    val bytes = runCatching { file.readBytes() }.getOrNull()
    file.delete()
    if (bytes != null) {
        // Read through State, so the newest callback is used even when the gesture ending here
        // began before a recomposition.
        latestOnSendVoice.value(bytes, "audio/mp4", durationMs)
    }
}

/** Ends the recording without sending it and deletes its cache file. */
internal fun chatRoomScreenCancelRecording(
    mediaRecorder: MutableState<MediaRecorder?>,
    voiceFilePath: MutableState<String?>,
    isRecordingVoice: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    recordingDragDx: MutableFloatState,
    recordingDragDy: MutableFloatState,
) {
    // The file is deleted only after the recorder has been stopped and released.
    finishRecording(
        mediaRecorder, voiceFilePath, isRecordingVoice, isRecordingLocked, recordingDragDx, recordingDragDy
    )?.let { File(it).delete() }
}

/** Content of the locked recording's send button: a small spinner while the voice is sending. */
@Composable
internal fun RowScope.VoiceSendButtonContent(sending: Boolean) {
    if (sending) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.voice_record_send))
    }
}

/**
 * The hold-to-record microphone button. Every new press runs the latest gesture, while a press
 * already in progress keeps the gesture it started with, so recomposition never cuts a recording.
 * While a message is being edited the button takes no presses: the gesture would return at once
 * and the gesture loop would spin without waiting.
 */
@Composable
internal fun VoiceRecordMicButton(
    gesture: VoiceRecordGestureLambda,
    isRecording: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read at each new press, so presses use the latest gesture without restarting pointerInput.
    val latestGesture = rememberUpdatedState(gesture)
    val editing = gesture.editingMessageId != null
    Surface(
        shape = CircleShape,
        color = if (isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondaryContainer,
        modifier = modifier
            .clip(CircleShape)
            .pointerInput(editing) {
                // Returning leaves the block without a gesture loop, so no press is handled while
                // editing.
                if (editing) return@pointerInput
                awaitEachGesture {
                    with(latestGesture.value) { invoke() }
                }
            },
    ) {
        Text(
            text = "\uD83C\uDFA4",
            style = MaterialTheme.typography.titleMedium,
            color = if (isRecording) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

/**
 * The system image picker (images only); a picked image becomes the pending image through
 * loadPendingImage. Open it with ImagePickClickLambda.
 */
@Composable
internal fun rememberPendingImagePicker(
    context: Context,
    scope: CoroutineScope,
    pendingImageBytes: MutableState<ByteArray?>,
    pendingImagePreview: MutableState<ImageBitmap?>,
    draftField: MutableState<TextFieldValue>,
    pendingImageCaption: MutableState<String>,
): ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?> =
    rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // uri is null when the picker closes without a choice. Loading runs in scope, outside
            // the result callback.
            scope.launch {
                loadPendingImage(context, uri, pendingImageBytes, pendingImagePreview, draftField, pendingImageCaption)
            }
        }
    }

/**
 * Preview and caption of the picked image before it is sent. Sending hands bytes, mime type and
 * caption to onSendImage and clears the draft the caption was taken from; cancel keeps the draft.
 */
@Composable
internal fun PendingImageSendDialog(
    pendingImageBytes: MutableState<ByteArray?>,
    pendingImagePreview: MutableState<ImageBitmap?>,
    pendingImageCaption: MutableState<String>,
    draftField: MutableState<TextFieldValue>,
    onDraftChange: (String) -> Unit,
    sendingImage: Boolean,
    onSendImage: (ByteArray, String, String) -> Unit,
) {
    // Shown only while bytes are pending; clearing them closes the dialog.
    val bytes = pendingImageBytes.value ?: return
    val clearPending = {
        pendingImageBytes.value = null
        pendingImagePreview.value = null
        pendingImageCaption.value = ""
    }
    // Tapping outside drops the picked image but keeps the draft. Sending first hands the image
    // over, then clears the draft, then the pending image.
    AlertDialog(
        onDismissRequest = clearPending,
        title = { Text(stringResource(R.string.image_preview_send_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                pendingImagePreview.value?.let { preview ->
                    Image(
                        bitmap = preview,
                        contentDescription = stringResource(R.string.image_preview_content_desc),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                }
                OutlinedTextField(
                    value = pendingImageCaption.value,
                    onValueChange = { pendingImageCaption.value = it },
                    label = { Text(stringResource(R.string.image_caption_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSendImage(bytes, imageMimeType(bytes), pendingImageCaption.value)
                    chatRoomScreenCommitDraft(onDraftChange, draftField, TextFieldValue(""))
                    clearPending()
                },
                enabled = !sendingImage,
            ) { Text(stringResource(R.string.image_send_button)) }
        },
        dismissButton = {
            TextButton(onClick = clearPending) { Text(stringResource(R.string.btn_cancel)) }
        },
    )
}

/**
 * Full-screen viewer of the image message in imagePreviewMessageId: pinch to zoom, drag to pan
 * while zoomed, close with the button or back. Each opening (a new seed) replays the intro.
 */
@Composable
internal fun ChatRoomImageViewer(
    imagePreviewMessageId: MutableState<Long?>,
    imagePreviewAnimSeed: MutableIntState,
    imagePreviewLoading: MutableState<Boolean>,
    imageCache: SnapshotStateMap<Long, ImageBitmap>,
) {
    val messageId = imagePreviewMessageId.value ?: return
    // One dismiss action, kept across recompositions, serves both back and the close button.
    val onDismiss = remember(imagePreviewLoading, imagePreviewMessageId) {
        ImagePreviewDismissAction(imagePreviewLoading, imagePreviewMessageId)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val seed = imagePreviewAnimSeed.intValue
        // Keyed on seed and messageId: reopening or switching images resets zoom, pan and the
        // intro.
        val scale = remember(seed, messageId) { mutableFloatStateOf(1f) }
        val offsetX = remember(seed, messageId) { mutableFloatStateOf(0f) }
        val offsetY = remember(seed, messageId) { mutableFloatStateOf(0f) }
        val intro = remember(seed, messageId) { Animatable(0f) }
        // Restarts only when a new Animatable is made, that is on a new seed or message.
        LaunchedEffect(intro) { intro.animateTo(1f, tween(durationMillis = 220)) }
        val introAlpha = intro.asState()
        // The intro grows the picture from 0.92 to 1.0 of its size; at intro 0.5 it is 0.96.
        val introScale = remember(intro) { derivedStateOf { 0.92f + 0.08f * intro.value } }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            val bitmap = imageCache[messageId]
            // With no bitmap and no load running, as after a failed load, only the black
            // background and the top bar show.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = stringResource(R.string.image_preview_content_desc),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(scale, offsetX, offsetY) {
                            // Zoom is multiplied in and clamped to 1x..5x, so at 4x a pinch of 2
                            // gives 5x.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                                scale.floatValue = newScale
                                // Back at normal size the picture recentres; panning only moves a
                                // zoomed picture.
                                if (newScale <= 1f) {
                                    offsetX.floatValue = 0f
                                    offsetY.floatValue = 0f
                                } else {
                                    offsetX.floatValue += pan.x
                                    offsetY.floatValue += pan.y
                                }
                            }
                        }
                        .graphicsLayer(FullscreenImageLayerBlock(introAlpha, scale, introScale, offsetX, offsetY)),
                )
            } else if (imagePreviewLoading.value) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Text(
                        text = stringResource(R.string.image_loading_title),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Declared after the image, so the bar is drawn above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.image_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.btn_close), color = Color.White)
                }
            }
        }
    }
}

/** Leaving the room stops playback and drops an unfinished recording with its file. */
@Composable
internal fun ChatRoomMediaReleaseEffect(
    mediaPlayer: MutableState<MediaPlayer?>,
    mediaRecorder: MutableState<MediaRecorder?>,
    voiceFilePath: MutableState<String?>,
) {
    DisposableEffect(mediaPlayer, mediaRecorder, voiceFilePath) {
        onDispose {
            mediaPlayer.value?.let { player -> runCatching { player.release() } }
            mediaPlayer.value = null
            mediaRecorder.value?.let { recorder ->
                runCatching { recorder.stop() }
                runCatching { recorder.release() }
            }
            mediaRecorder.value = null
            voiceFilePath.value?.let { File(it).delete() }
            voiceFilePath.value = null
        }
    }
}
