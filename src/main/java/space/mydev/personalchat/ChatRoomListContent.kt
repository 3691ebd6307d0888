/*
 * Fills a lazy list with one keyed item per chat message, turning the caller's shared state and
 * callbacks into a single ChatRoomItemContent that draws each row. The class is itself a function
 * of LazyListScope, so the list builder calls invoke for each content pass. invoke captures the
 * current message list, builds the row renderer from it and registers the items. It holds nothing
 * mutable itself and forwards every constructor value unchanged.
 */
package space.mydev.personalchat

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiMessage

/**
 * The constructor mirrors ChatRoomItemContent's except for items, which invoke supplies from
 * state.messages. A parameter added to the row renderer must be threaded through here as well.
 */
internal class ChatRoomListContent(
    private val state: ChatUiState,
    private val imageCache: SnapshotStateMap<Long, ImageBitmap>,
    private val imageLoadingState: SnapshotStateMap<Long, Boolean>,
    private val voiceSpeedOptions: List<Float>,
    private val voiceTranscriptByMessage: SnapshotStateMap<Long, String>,
    private val voiceTranscriptLoadingByMessage: SnapshotStateMap<Long, Boolean>,
    private val allReactions: List<String>,
    private val frequentReactions: List<String>,
    private val username: String,
    private val mediaLoadingVoiceId: MutableState<Long?>,
    private val playingVoiceMessageId: MutableState<Long?>,
    private val voicePlaybackPositionMs: MutableState<Long>,
    private val voicePlaybackDurationMs: MutableState<Long>,
    private val voiceSpeedIndex: MutableIntState,
    private val reactionPickerMessageId: MutableState<Long?>,
    private val reactionPickerExpanded: MutableState<Boolean>,
    private val jumpHighlightMessageId: MutableState<Long?>,
    private val jumpHighlightOn: MutableState<Boolean>,
    private val recentlySeenMessageIds: MutableState<Set<Long>>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val scope: CoroutineScope,
    private val onTranscribeVoice: suspend (messageId: Long, force: Boolean) -> String,
    private val imagePreviewMessageId: MutableState<Long?>,
    private val imagePreviewAnimSeed: MutableIntState,
    private val imagePreviewLoading: MutableState<Boolean>,
    private val onLoadImage: suspend (Long) -> ByteArray,
    private val onLoadVoice: suspend (Long) -> ByteArray,
    private val context: Context,
    private val pendingActionMessage: MutableState<ApiMessage?>,
    private val onReactMessage: (Long, String) -> Unit,
    private val listState: LazyListState
) : (LazyListScope) -> Unit {
    // Receives the scope as a parameter rather than as a receiver. With an empty message list it
    // registers no items.
    override fun invoke(listScope: LazyListScope) {
        // Read once so that the item count, the key lambda and the row renderer all index the same
        // list. The key and item lambdas run later, while the list is being laid out.
        val messages = state.messages
        // One renderer serves every row of this pass, which works because it keeps no per-row
        // state.
        val content = ChatRoomItemContent(
            items = messages,
            state = state,
            imageCache = imageCache,
            imageLoadingState = imageLoadingState,
            voiceSpeedOptions = voiceSpeedOptions,
            voiceTranscriptByMessage = voiceTranscriptByMessage,
            voiceTranscriptLoadingByMessage = voiceTranscriptLoadingByMessage,
            allReactions = allReactions,
            frequentReactions = frequentReactions,
            username = username,
            mediaLoadingVoiceId = mediaLoadingVoiceId,
            playingVoiceMessageId = playingVoiceMessageId,
            voicePlaybackPositionMs = voicePlaybackPositionMs,
            voicePlaybackDurationMs = voicePlaybackDurationMs,
            voiceSpeedIndex = voiceSpeedIndex,
            reactionPickerMessageId = reactionPickerMessageId,
            reactionPickerExpanded = reactionPickerExpanded,
            jumpHighlightMessageId = jumpHighlightMessageId,
            jumpHighlightOn = jumpHighlightOn,
            recentlySeenMessageIds = recentlySeenMessageIds,
            mediaPlayer = mediaPlayer,
            scope = scope,
            onTranscribeVoice = onTranscribeVoice,
            imagePreviewMessageId = imagePreviewMessageId,
            imagePreviewAnimSeed = imagePreviewAnimSeed,
            imagePreviewLoading = imagePreviewLoading,
            onLoadImage = onLoadImage,
            onLoadVoice = onLoadVoice,
            context = context,
            pendingActionMessage = pendingActionMessage,
            onReactMessage = onReactMessage,
            listState = listState
        )
        // Keys are message ids, so Compose keeps a row's remembered state and scroll position with
        // its message when other messages are inserted or removed. Ids must be unique within the
        // list, because the lazy list rejects duplicate keys. The item lambda's receiver is the
        // LazyItemScope, which is passed on as this.
        listScope.items(
            count = messages.size,
            key = { index -> messages[index].id },
            itemContent = { index -> content(this, index) }
        )
    }
}
