/*
 * Renders one chat message row: it reads the shared playback, reaction, highlight, image and
 * transcript state for the message at a given index and hands it to MessageBubble along with
 * callback objects built for that message. All state comes in through the constructor as Compose
 * MutableState or SnapshotStateMap holders owned by the caller. Every row therefore sees the same
 * holders, and a change to any of them recomposes the rows that read it. Each id state holds a
 * single id, so at most one message at a time counts as playing, loading voice, showing the
 * reaction picker or jump-highlighted. The callback objects are rebuilt on each composition of the
 * row.
 */
package space.mydev.personalchat

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiMessage

/**
 * Keeps no state of its own, because every field is a reference the caller also passes to
 * ChatRoomListContent. That class builds one instance per list pass and calls it for each index.
 * items must be the same list the lazy list was sized from, since invoke indexes it directly.
 * voiceSpeedIndex must stay a valid index into voiceSpeedOptions, or the speed lookup throws.
 */
internal class ChatRoomItemContent(
    private val items: List<ApiMessage>,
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
) {
    // Called from the lazy list item content with that item's LazyItemScope, which is passed on to
    // the speed and seek callback objects. It reads state values and map entries during
    // composition, so the row recomposes when they change, for example when playingVoiceMessageId
    // moves to another message.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index lies in 0 until items.size because the caller sizes the lazy list with the size of
        // this same list.
        val message = items[index]
        // Live voice values go only to the playing message. Other messages get position 0 and
        // their stored duration, with null or negative values clamped to 0. For the playing
        // message the larger of the stored and player durations wins: stored 12000 and player
        // 12480 gives 12480, while stored null and player 0 gives 0. Map lookups compared with ==
        // true turn a missing entry into false. The expanded flag is shared, so every row gets the
        // same option list, but only the row whose id equals reactionPickerMessageId shows the
        // picker. A jump highlight needs both the id match and jumpHighlightOn.
        MessageBubble(
            message = message,
            currentUsername = username,
            currentLoginUsername = state.currentLoginUsername,
            currentUserId = state.currentUserId,
            isHighlighted = state.highlightedMessageIds.contains(message.id),
            isMediaLoading = mediaLoadingVoiceId.value == message.id,
            isVoicePlaying = playingVoiceMessageId.value == message.id,
            voicePositionMs = if (playingVoiceMessageId.value == message.id) voicePlaybackPositionMs.value else 0L,
            voiceDurationMs = if (playingVoiceMessageId.value != message.id) (message.voiceDurationMs ?: 0L).coerceAtLeast(0L) else maxOf(
                (message.voiceDurationMs ?: 0L).coerceAtLeast(0L),
                voicePlaybackDurationMs.value
            ),
            voiceSpeed = voiceSpeedOptions[voiceSpeedIndex.intValue],
            voiceTranscript = voiceTranscriptByMessage[message.id],
            isVoiceTranscribing = voiceTranscriptLoadingByMessage[message.id] == true,
            onVoiceSpeedToggle = VoiceSpeedAction(
                voiceSpeedOptions = voiceSpeedOptions,
                msg = message,
                voiceSpeedIndex = voiceSpeedIndex,
                playingVoiceMessageId = playingVoiceMessageId,
                mediaPlayer = mediaPlayer,
                itemScope = itemScope
            ),
            onVoicePositionChanged = VoiceSeekCallback(
                msg = message,
                playingVoiceMessageIdState = playingVoiceMessageId,
                mediaPlayerState = mediaPlayer,
                itemScope = itemScope,
                voicePlaybackDurationMsState = voicePlaybackDurationMs,
                voicePlaybackPositionMsState = voicePlaybackPositionMs
            ),
            onVoiceTranscribe = TranscribeVoiceTrigger(
                voiceTranscriptLoadingByMessage = voiceTranscriptLoadingByMessage,
                msg = message,
                scope = scope,
                onTranscribeVoice = onTranscribeVoice,
                voiceTranscriptByMessage = voiceTranscriptByMessage
            ),
            imageBitmap = imageCache[message.id],
            imageLoading = imageLoadingState[message.id] == true,
            onImageClicked = ImagePreviewOpenAction(
                msg = message,
                imageCache = imageCache,
                imagePreviewMessageIdState = imagePreviewMessageId,
                imagePreviewAnimSeedState = imagePreviewAnimSeed,
                imagePreviewLoadingState = imagePreviewLoading,
                imageLoadingState = imageLoadingState,
                scope = scope,
                onLoadImage = onLoadImage
            ),
            onVoicePlayToggle = PlayVoiceMessageAction(
                scope = scope,
                msg = message,
                playingVoiceMessageId = playingVoiceMessageId,
                mediaPlayer = mediaPlayer,
                voicePlaybackPositionMs = voicePlaybackPositionMs,
                voicePlaybackDurationMs = voicePlaybackDurationMs,
                mediaLoadingVoiceId = mediaLoadingVoiceId,
                onLoadVoice = onLoadVoice,
                context = context,
                voiceSpeedOptions = voiceSpeedOptions,
                voiceSpeedIndex = voiceSpeedIndex
            ),
            onOpenMessageActions = PendingActionIfNotDeleted(
                msg = message,
                reactionPickerMessageId = reactionPickerMessageId,
                reactionPickerExpanded = reactionPickerExpanded,
                pendingActionMessage = pendingActionMessage
            ),
            onToggleReactionExpansion = ToggleReactionPicker(
                msg = message,
                reactionPickerMessageId = reactionPickerMessageId,
                reactionPickerExpanded = reactionPickerExpanded
            ),
            reactions = message.reactions.orEmpty(),
            showReactionPicker = reactionPickerMessageId.value == message.id,
            reactionOptions = if (reactionPickerExpanded.value) allReactions else frequentReactions,
            canToggleReactionExpansion = true,
            reactionPickerExpanded = reactionPickerExpanded.value,
            onReactionPickerDismiss = CloseReactionPickerAction(
                reactionPickerMessageId = reactionPickerMessageId,
                reactionPickerExpanded = reactionPickerExpanded
            ),
            onReact = ReactWithEmoji(
                onReactMessage = onReactMessage,
                msg = message,
                reactionPickerMessageId = reactionPickerMessageId,
                reactionPickerExpanded = reactionPickerExpanded
            ),
            onJumpToMessage = JumpHighlightHandler(
                state = state,
                scope = scope,
                listState = listState,
                jumpHighlightMessageId = jumpHighlightMessageId,
                jumpHighlightOn = jumpHighlightOn
            ),
            isJumpHighlighted = jumpHighlightMessageId.value == message.id && jumpHighlightOn.value,
            isRecentlySeen = recentlySeenMessageIds.value.contains(message.id)
        )
    }
}
