/*
 * Handles a click that opens the image preview for one message. It records the message id in
 * shared preview state and bumps an animation seed. It then either starts a load through
 * ensureImageLoaded or, when a bitmap is already cached under that id, marks loading as finished.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import space.mydev.personalchat.network.ApiMessage

internal class ImagePreviewOpenAction(
    private val msg: ApiMessage,
    private val imageCache: SnapshotStateMap<Long, ImageBitmap>,
    private val imagePreviewMessageIdState: MutableState<Long?>,
    private val imagePreviewAnimSeedState: MutableIntState,
    private val imagePreviewLoadingState: MutableState<Boolean>,
    private val imageLoadingState: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val onLoadImage: suspend (Long) -> ByteArray?,
) : () -> Unit {
    override fun invoke() {
        writeImagePreviewMessageId(imagePreviewMessageIdState, msg.id)
        // The seed increases on every open, even when the same message is opened again, so
        // observers see a new value each time; for example, 4 becomes 5.
        writeImagePreviewAnimSeed(imagePreviewAnimSeedState, (readImagePreviewAnimSeed(imagePreviewAnimSeedState) + 1))
        if (imageCache[msg.id] == null) {
            // On a cache miss the preview loading flag is set before the load starts, and the
            // preview id and loading states are handed to ensureImageLoaded.
            writeImagePreviewLoading(imagePreviewLoadingState, true)
            ensureImageLoaded(
                imageCache = imageCache,
                imageLoadingState = imageLoadingState,
                scope = scope,
                onLoadImage = onLoadImage,
                imagePreviewLoading = imagePreviewLoadingState,
                imagePreviewMessageId = imagePreviewMessageIdState,
                messageId = msg.id,
            )
        } else {
            // On a cache hit the flag is cleared, so a true value left from an earlier open does
            // not carry over.
            writeImagePreviewLoading(imagePreviewLoadingState, false)
        }
    }
}
