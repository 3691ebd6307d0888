/*
 * Reads a picked image off the main thread and optimizes it for upload, then stores the bytes, a
 * decoded preview and the current draft text as the caption in states the caller owns.
 */
package space.mydev.personalchat

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPendingImage(
    context: Context,
    uri: Uri,
    pendingImageBytes: MutableState<ByteArray?>,
    pendingImagePreview: MutableState<ImageBitmap?>,
    draftField: MutableState<TextFieldValue>,
    pendingImageCaption: MutableState<String>,
) {
    // A failed read becomes null, so no state changes.
    val bytes = runCatching {
        withContext(Dispatchers.IO) {
            readImageBytes(context, uri)
        }
    }.getOrNull()
    if (bytes != null && bytes.isNotEmpty()) {
        val optimized = optimizeImageForUpload(bytes)
        pendingImageBytes.value = optimized
        pendingImagePreview.value = runCatching {
            // If decoding fails or returns null, the preview is null while the bytes stay set.
            BitmapFactory.decodeByteArray(optimized, 0, optimized.size)?.asImageBitmap()
        }.getOrNull()
        // The draft text is copied into the caption.
        pendingImageCaption.value = draftField.value.text
    }
}
