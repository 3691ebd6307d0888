/*
 * Preloads images for messages on and near the screen. It takes the lowest and highest visible
 * list index and widens that range by two on each side, staying within the message list. It then
 * calls ensureImageLoaded for each image message in the range that is not deleted. The image
 * cache, the loading flags and the preview state are passed straight through to that helper.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import space.mydev.personalchat.chat.ChatUiState

internal suspend fun chatRoomEnsureImagesAroundVisible(
    visibleMessageIndices: List<Int>,
    state: ChatUiState,
    imageCache: SnapshotStateMap<Long, ImageBitmap>,
    imageLoadingState: SnapshotStateMap<Long, Boolean>,
    scope: CoroutineScope,
    onLoadImage: suspend (Long) -> ByteArray?,
    imagePreviewLoading: MutableState<Boolean>,
    imagePreviewMessageId: MutableState<Long?>,
) {
    if (visibleMessageIndices.isEmpty()) return
    val minIndex = visibleMessageIndices.minOrNull() ?: return
    val maxIndex = visibleMessageIndices.maxOrNull() ?: return
    // Preload images for the visible range plus two messages on each side.
    val start = (minIndex - 2).coerceAtLeast(0)
    // The end is clamped to the last index: with 10 messages and visible indices 3..9, the range
    // is 1..9. An empty list clamps the end to 0, and getOrNull skips that index.
    val end = (maxIndex + 2).coerceAtMost(state.messages.lastIndex.coerceAtLeast(0))
    for (index in start..end) {
        val message = state.messages.getOrNull(index) ?: continue
        // Messages of other types, and image messages with a non-blank deletedAt, are skipped, so
        // no load starts for them.
        if (message.messageType != "image" || !message.deletedAt.isNullOrBlank()) continue
        ensureImageLoaded(
            imageCache = imageCache,
            imageLoadingState = imageLoadingState,
            scope = scope,
            onLoadImage = onLoadImage,
            imagePreviewLoading = imagePreviewLoading,
            imagePreviewMessageId = imagePreviewMessageId,
            messageId = message.id,
        )
    }
}
