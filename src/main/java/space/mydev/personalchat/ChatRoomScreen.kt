/*
 * Renders one open chat room and gives it the draft-editing helpers it uses. ChatRoomScreen
 * creates every piece of remembered state (draft, dialogs, images, voice playback and recording,
 * list position) and hands the same state objects to the list, banners, composer and dialogs. Data
 * moves in two directions: ChatUiState comes down and is read on each recomposition, while user
 * actions go up through the callback parameters. The draft text lives in two places, the local
 * TextFieldValue and state.messageText. Typing and the format, cut and paste helpers write the
 * field first and then report the text, and an effect copies any other change of messageText back
 * into the field.
 */
package space.mydev.personalchat

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import space.mydev.personalchat.chat.ChatUiState
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiRoomUser

/** Test tags of the room's elements that have no text of their own. */
internal const val CHAT_DRAFT_FIELD_TAG = "chat_draft_field"
internal const val CHAT_SEND_BUTTON_TAG = "chat_send_button"
internal const val ROOM_INVITE_BUTTON_TAG = "room_invite_button"

/** Reactions the picker offers first; expanding it shows ALL_REACTIONS. */
internal val FREQUENT_REACTIONS: List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/**
 * The full picker list begins with the frequent reactions in the same order, so expanding the
 * picker keeps them in front; it holds 6 + 12 = 18 entries.
 */
internal val ALL_REACTIONS: List<String> = FREQUENT_REACTIONS + listOf(
    "👎", "🎉", "🙏", "👏", "😍", "🤔", "😡", "😎", "🤝", "💯", "✅", "👀"
)

/**
 * The open chat room: header with the way back to the lobby, room users and invites, the message
 * list, and the composer with its reply / private / edit banners, format panel and media controls.
 * Every piece of remembered state the room's pieces share is created here.
 */
@Composable
internal fun ChatRoomScreen(
    state: ChatUiState,
    onLeaveRoom: () -> Unit,
    onChangeDraft: (String) -> Unit,
    onSend: () -> Unit,
    onReplySelect: (ApiMessage) -> Unit,
    onCancelReply: () -> Unit,
    onMarkMessagesViewed: (Set<Long>) -> Unit,
    onPrivateRecipientSelect: (ApiRoomUser) -> Unit,
    onPrivateRecipientClear: () -> Unit,
    onSendImage: (ByteArray, String, String) -> Unit,
    onSendVoice: (ByteArray, String, Long) -> Unit,
    onLoadImageBytes: suspend (Long) -> ByteArray,
    onLoadVoiceBytes: suspend (Long) -> ByteArray,
    onTranscribeVoice: suspend (Long, Boolean) -> String,
    onDeleteMessage: (Long) -> Unit,
    onEditMessage: (Long, String) -> Unit,
    onReactMessage: (Long, String) -> Unit,
    onInviteRoomUser: (String) -> Unit,
    onLoadInviteSuggestions: (String) -> Unit,
    onRevokeRoomInvite: (Long) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboardManager = LocalClipboardManager.current
    val listState = rememberLazyListState()
    // The snapshotFlow collectors below live across many recompositions; reading this holder gives
    // them the newest state without restarting them on every state change.
    val latestState = rememberUpdatedState(state)

    val room = state.activeRoom
    // An active room and permission to view messages are both required; the image button, draft
    // field, voice gesture and send button are all gated on this flag.
    val canCompose = room != null && state.canViewMessages
    // The room fields are integer flags: only a private room (isPublic == 0) that the user may
    // manage (canManage == 1) gets the invite button and long-press revoke on user chips.
    val canManagePrivateInvites = room != null && room.isPublic == 0 && room.canManage == 1

    // Composer, panels and the message being acted on / edited / deleted.
    val draftField = remember {
        // The cursor starts at the end of the current draft, e.g. "hi" gives TextRange(2).
        // remember has no keys, so later draft changes from the view model arrive through the
        // messageText effect instead.
        mutableStateOf(TextFieldValue(state.messageText, TextRange(state.messageText.length)))
    }
    val showEmojiPanel = showEmojiPanelInitializer()
    val showFormatPanel = showFormatPanelInitializer()
    // A non-null action message opens the message action menu at the end of this function.
    val pendingActionMessage = remember { mutableStateOf<ApiMessage?>(null) }
    // While this holds an id the composer is in edit mode; the value is passed to the image, voice
    // and send handlers and to the edit banner.
    val pendingEditMessageId = remember { mutableStateOf<Long?>(null) }
    // A non-null id opens the delete confirmation dialog.
    val pendingDeleteMessageId = remember { mutableStateOf<Long?>(null) }

    // Reaction picker, jump blink and the fading highlight of messages just seen.
    val reactionPickerMessageId = remember { mutableStateOf<Long?>(null) }
    val reactionPickerExpanded = remember { mutableStateOf(false) }
    val jumpHighlightMessageId = remember { mutableStateOf<Long?>(null) }
    val jumpHighlightOn = remember { mutableStateOf(false) }
    val recentlySeenMessageIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Starts equal to the current highlighted ids, so the first run of the fading-highlight effect
    // finds an empty difference and fades nothing.
    val previousHighlightedIds = remember { mutableStateOf(state.highlightedMessageIds) }

    // Invites.
    val inviteDialogOpen = remember { mutableStateOf(false) }
    val inviteQuery = inviteQueryInitializer()
    val pendingRevokeInviteUser = remember { mutableStateOf<ApiRoomUser?>(null) }

    // Images: loaded bitmaps, the full-screen preview and the picked image waiting to be sent.
    val imageCache = remember { mutableStateMapOf<Long, ImageBitmap>() }
    val imageLoadingState = remember { mutableStateMapOf<Long, Boolean>() }
    val imagePreviewMessageId = remember { mutableStateOf<Long?>(null) }
    val imagePreviewAnimSeed = remember { mutableIntStateOf(0) }
    val imagePreviewLoading = remember { mutableStateOf(false) }
    val pendingImageBytes = remember { mutableStateOf<ByteArray?>(null) }
    val pendingImagePreview = remember { mutableStateOf<ImageBitmap?>(null) }
    val pendingImageCaption = pendingImageCaptionInitializer()

    // Voice playback, transcripts and recording.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val mediaLoadingVoiceId = remember { mutableStateOf<Long?>(null) }
    val playingVoiceMessageId = remember { mutableStateOf<Long?>(null) }
    val voicePlaybackPositionMs = remember { mutableStateOf(0L) }
    val voicePlaybackDurationMs = remember { mutableStateOf(0L) }
    val voiceSpeedIndex = voiceSpeedIndexInitializer()
    val voiceTranscriptByMessage = remember { mutableStateMapOf<Long, String>() }
    val voiceTranscriptLoadingByMessage = remember { mutableStateMapOf<Long, Boolean>() }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceFilePath = remember { mutableStateOf<String?>(null) }
    val isRecordingVoice = remember { mutableStateOf(false) }
    val isRecordingLocked = remember { mutableStateOf(false) }
    val recordingStartedAt = remember { mutableStateOf(0L) }
    val recordingDragDx = remember { mutableFloatStateOf(0f) }
    val recordingDragDy = remember { mutableFloatStateOf(0f) }
    // The voice gesture and recording controls can outlive a single composition; these holders let
    // them read the current callback, compose permission and sending flag when they act.
    val latestOnSendVoice = rememberUpdatedState(onSendVoice)
    val latestCanCompose = rememberUpdatedState(canCompose)
    val latestSendingVoice = rememberUpdatedState(state.isSendingVoice)

    // Keyed by listState so one visible-index reader exists per list state and is reused across
    // recompositions.
    val visibleIndices = remember(listState) { ChatRoomVisibleIndices(listState) }
    // Starts at 0, so the first non-empty message list counts as growth from zero and always
    // scrolls to the end.
    val lastMessageCount = remember { mutableIntStateOf(0) }

    // The view model owns the draft text: when it changes it there (sent, cleared), the field
    // follows; typing goes the other way through onChangeDraft.
    LaunchedEffect(state.messageText) {
        // When the new text already matches the field, as after the user's own typing, the field
        // is left alone so the cursor and selection are not reset to the end.
        if (draftField.value.text != state.messageText) {
            draftField.value = TextFieldValue(state.messageText, TextRange(state.messageText.length))
        }
    }
    // Recomputed on every recomposition; the effect below restarts whenever compose permission or
    // the presence of a selection changes.
    val hasSelection = !draftField.value.selection.collapsed
    LaunchedEffect(canCompose, hasSelection) {
        FormatPanelVisibilityEffect(canCompose, hasSelection, showFormatPanel).invoke(this)
    }
    // The list follows new messages when it was at the end (or is filled for the first time).
    LaunchedEffect(state.messages.size) {
        // The new count is stored before the check, so a shrinking list also becomes the baseline
        // for the next growth.
        val count = state.messages.size
        val previous = lastMessageCount.intValue
        lastMessageCount.intValue = count
        if (count > previous) {
            // -1 when nothing is laid out yet.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: 10 messages grow to 12 with last visible index 8; 8 >= 10 - 2, so the list
            // jumps to index 11. With last visible index 5 the reader is scrolled up and stays
            // put.
            if (previous == 0 || lastVisible >= previous - 2) {
                listState.scrollToItem(count - 1)
            }
        }
    }
    LaunchedEffect(state.justSentMessageId) {
        // indexOfFirst yields -1 when the sent message is not in the list, and then no scroll
        // happens.
        val index = state.messages.indexOfFirst { it.id == state.justSentMessageId }
        if (index >= 0) listState.scrollToItem(index)
    }
    // Highlighted (new) messages that stay on screen are reported as viewed.
    LaunchedEffect(listState, state.highlightedMessageIds, state.messages) {
        // collectLatest drops an unfinished marking pass when the visible indices change again;
        // the effect restarts whenever the highlighted ids or the message list change.
        snapshotFlow { visibleIndices() }.collectLatest { indices ->
            chatRoomMarkViewedMessages(indices, latestState.value, listState, onMarkMessagesViewed)
        }
    }
    // Messages that just stopped being new keep a fading highlight for a moment.
    LaunchedEffect(state.highlightedMessageIds) {
        // Ids that were highlighted before but are not now, e.g. {1, 2, 3} becoming {3} gives {1,
        // 2}; the stored set is then replaced so the next change compares against the current one.
        val seen = previousHighlightedIds.value - state.highlightedMessageIds
        previousHighlightedIds.value = state.highlightedMessageIds
        if (seen.isNotEmpty()) {
            recentlySeenMessageIds.value = recentlySeenMessageIds.value + seen
            // Launched in the screen's scope rather than the effect's, so a fade keeps running
            // when the highlighted ids change again and this effect restarts.
            scope.launch { fadeOutRecentlySeen(seen, recentlySeenMessageIds) }
        }
    }
    // Image messages on and around the screen load their pictures.
    LaunchedEffect(listState, state.messages) {
        // Plain collect handles every visible-index snapshot in turn; the helper receives the
        // screen scope for starting loads and the current state through latestState.
        snapshotFlow { visibleIndices() }.collect { indices ->
            chatRoomEnsureImagesAroundVisible(
                indices,
                latestState.value,
                imageCache,
                imageLoadingState,
                scope,
                onLoadImageBytes,
                imagePreviewLoading,
                imagePreviewMessageId,
            )
        }
    }
    // The playing voice message's position follows the player.
    LaunchedEffect(playingVoiceMessageId.value) {
        // Polls every 200 ms while a voice message is playing; the loop ends once the playing id
        // is cleared and starts again when a new id is set.
        while (readPlayingVoiceMessageId(playingVoiceMessageId) != null) {
            readMediaPlayer(mediaPlayer)?.let { player ->
                runCatching { player.currentPosition.toLong() }.getOrNull()?.let { position ->
                    writeVoicePlaybackPositionMs(voicePlaybackPositionMs, position)
                }
            }
            delay(200)
        }
    }
    ChatRoomMediaReleaseEffect(mediaPlayer, mediaRecorder, voiceFilePath)

    // The returned picker is passed to the image button's click handler and writes into the
    // pending image, preview and caption states, which the pending image dialog at the end reads.
    val imagePicker = rememberPendingImagePicker(
        context, scope, pendingImageBytes, pendingImagePreview, draftField, pendingImageCaption
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: back to the lobby, room name, invite, new count.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onLeaveRoom) {
                Text(stringResource(R.string.chat_lobby))
            }
            Text(
                text = room?.roomName.orEmpty(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The pill shows the number of highlighted ids and disappears when the set is empty.
            if (state.highlightedMessageIds.isNotEmpty()) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    Text(
                        text = stringResource(R.string.chat_new_count, state.highlightedMessageIds.size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
            if (canManagePrivateInvites) {
                TextButton(
                    onClick = remember(inviteDialogOpen) { OpenInviteDialogAction(inviteDialogOpen) },
                    modifier = Modifier.testTag(ROOM_INVITE_BUTTON_TAG),
                ) {
                    Text(stringResource(R.string.room_invite_action))
                }
            }
        }

        // Who is in the room: tap for a private message, long-press an invited user to revoke.
        if (state.roomUsers.isNotEmpty()) {
            Text(
                text = stringResource(R.string.room_users_title),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The builder receives the pending revoke holder, so a long press on an invited user's
            // chip can open the revoke dialog further down.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                content = RoomUsersListBuilder(
                    state,
                    onPrivateRecipientSelect,
                    canManagePrivateInvites,
                    pendingRevokeInviteUser,
                ),
            )
        }

        if (state.notice.isNotBlank()) {
            Text(
                text = state.notice,
                style = MaterialTheme.typography.bodySmall,
                color = if (state.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // weight(1f) gives the message list all the height left between the header and the
        // composer. Every shared holder is passed in, so taps in a message (picker, preview,
        // playback, action menu) write the same state the dialogs and effects here read; the name
        // passed as username is the display name, or the login when that is blank.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = ChatRoomListContent(
                state = state,
                imageCache = imageCache,
                imageLoadingState = imageLoadingState,
                voiceSpeedOptions = VoiceSpeedOptions,
                voiceTranscriptByMessage = voiceTranscriptByMessage,
                voiceTranscriptLoadingByMessage = voiceTranscriptLoadingByMessage,
                allReactions = ALL_REACTIONS,
                frequentReactions = FREQUENT_REACTIONS,
                username = state.currentDisplayName.ifBlank { state.currentLoginUsername },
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
                onLoadImage = onLoadImageBytes,
                onLoadVoice = onLoadVoiceBytes,
                context = context,
                pendingActionMessage = pendingActionMessage,
                onReactMessage = onReactMessage,
                listState = listState,
            ),
        )

        // Private recipient chip.
        if (state.privateRecipientLogin.isNotBlank()) {
            // Shown while a private recipient login is set; the label uses the recipient's name,
            // or the login when that is blank.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(
                            R.string.chat_private_to,
                            state.privateRecipientName.ifBlank { state.privateRecipientLogin },
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                    TextButton(onClick = onPrivateRecipientClear) {
                        Text(stringResource(R.string.btn_clear))
                    }
                }
            }
        }

        // Reply banner.
        if (state.replyToMessageId != null) {
            // stringResource is composable and cannot be called inside the semantics block, so the
            // label is read here first.
            val cancelLabel = stringResource(R.string.btn_cancel)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.chat_reply_to, state.replyToUsername),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = state.replyToPreview.ifBlank { stringResource(R.string.reply_preview_fallback) },
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    TextButton(
                        onClick = onCancelReply,
                        modifier = Modifier.semantics { contentDescription = cancelLabel },
                    ) {
                        // The bare glyph has no readable text; the content description set above
                        // names the button for accessibility.
                        Text("✕")
                    }
                }
            }
        }

        // The edit banner stays visible exactly while an edit id is pending.
        AnimatedVisibility(visible = pendingEditMessageId.value != null) {
            EditBannerSurface(draftField, onChangeDraft, showFormatPanel, pendingEditMessageId)(this)
        }
        AnimatedVisibility(visible = showFormatPanel.value) {
            FormatPanelContent(draftField, onChangeDraft, showFormatPanel, clipboardManager)(this)
        }
        AnimatedVisibility(visible = isRecordingVoice.value) {
            // Built from the same recorder, file path, drag offsets and start time that the mic
            // gesture below writes, so both act on one recording.
            val voiceControls = ChatRoomVoiceControls(
                isRecordingLocked = isRecordingLocked,
                sendingVoice = state.isSendingVoice,
                latestOnSendVoice = latestOnSendVoice,
                mediaRecorder = mediaRecorder,
                voiceFilePath = voiceFilePath,
                isRecordingVoice = isRecordingVoice,
                recordingDragDx = recordingDragDx,
                recordingDragDy = recordingDragDy,
                recordingStartedAt = recordingStartedAt,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(R.string.chat_recording_hint),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                with(voiceControls) { Content() }
            }
        }

        // Composer: image, draft, hold-to-record, send.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val imageLabel = stringResource(R.string.image_send_button)
            IconButton(
                onClick = ImagePickClickLambda(canCompose, pendingEditMessageId.value, state.isSendingImage, imagePicker),
                enabled = canCompose,
                modifier = Modifier.semantics { contentDescription = imageLabel },
            ) {
                Text("🖼", style = MaterialTheme.typography.titleMedium)
            }
            // Called with the Row's scope as receiver, so the draft field can use Row modifiers.
            ChatDraftFieldLambda(this, draftField, onChangeDraft, showEmojiPanel, canCompose)()
            VoiceRecordMicButton(
                gesture = VoiceRecordGestureLambda(
                    editingMessageId = pendingEditMessageId.value,
                    latestCanCompose = latestCanCompose,
                    latestSendingVoice = latestSendingVoice,
                    isRecordingVoice = isRecordingVoice,
                    isRecordingLocked = isRecordingLocked,
                    mediaRecorder = mediaRecorder,
                    voiceFilePath = voiceFilePath,
                    recordingStartedAt = recordingStartedAt,
                    recordingDragDx = recordingDragDx,
                    recordingDragDy = recordingDragDy,
                    latestOnSendVoice = latestOnSendVoice,
                    context = context,
                ),
                isRecording = isRecordingVoice.value,
            )
            Button(
                onClick = SendActionLambda(
                    this,
                    keyboard,
                    pendingEditMessageId.value,
                    onEditMessage,
                    onSend,
                    draftField,
                    pendingEditMessageId,
                    onChangeDraft,
                    context,
                    showEmojiPanel,
                    showFormatPanel,
                ),
                enabled = canCompose,
                shape = RoundedCornerShape(22.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                modifier = Modifier.testTag(CHAT_SEND_BUTTON_TAG),
            ) {
                SendButtonContentLambda(state.isSendingMessage)(this)
            }
        }
    }

    // Message action menu: react, reply, edit, delete.
    pendingActionMessage.value?.let { actionMessage ->
        val clearPending = remember(pendingActionMessage) { ChatRoomClearPendingAction(pendingActionMessage) }
        AlertDialog(
            onDismissRequest = clearPending,
            title = { Text(stringResource(R.string.chat_message_actions_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = stringResource(R.string.chat_message_actions_text),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // React first opens the picker on this message and then clears the pending
                    // message, which closes the menu.
                    val openPicker = ShortTapMessage(actionMessage, reactionPickerMessageId, reactionPickerExpanded)
                    MessageActionItem(
                        icon = "😊",
                        label = "React",
                        onClick = {
                            openPicker()
                            clearPending()
                        },
                    )
                    MessageActionItem(
                        icon = "↩",
                        label = stringResource(R.string.btn_reply),
                        onClick = ChatRoomReplyAction(onReplySelect, actionMessage, pendingActionMessage),
                    )
                    // Edit and delete appear only when the message's integer flags equal 1.
                    if (actionMessage.canEdit == 1) {
                        MessageActionItem(
                            icon = "✎",
                            label = stringResource(R.string.btn_edit),
                            onClick = ChatRoomEditAction(
                                actionMessage,
                                pendingEditMessageId,
                                onChangeDraft,
                                draftField,
                                showEmojiPanel,
                                showFormatPanel,
                                pendingActionMessage,
                            ),
                        )
                    }
                    if (actionMessage.canDelete == 1) {
                        MessageActionItem(
                            icon = "🗑",
                            label = stringResource(R.string.btn_delete),
                            onClick = ChatRoomDeleteAction(actionMessage, pendingDeleteMessageId, pendingActionMessage),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = clearPending) { Text(stringResource(R.string.btn_close)) }
            },
        )
    }

    // Delete confirmation.
    pendingDeleteMessageId.value?.let { deleteMessageId ->
        val cancelDelete = remember(pendingDeleteMessageId) { CancelDeleteAction(pendingDeleteMessageId) }
        AlertDialog(
            onDismissRequest = cancelDelete,
            title = { Text(stringResource(R.string.delete_message_title)) },
            text = { Text(stringResource(R.string.delete_message_text)) },
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction(onDeleteMessage, deleteMessageId, pendingDeleteMessageId)) {
                    Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = cancelDelete) { Text(stringResource(R.string.btn_cancel)) }
            },
        )
    }

    // Invite dialog with suggestions as the query is typed.
    if (inviteDialogOpen.value) {
        // Keyed by both inputs, so the dismiss handler is rebuilt only when the suggestion loader
        // or the dialog flag changes.
        val dismissInvite = remember(onLoadInviteSuggestions, inviteDialogOpen) {
            ChatRoomInviteDismiss(onLoadInviteSuggestions, inviteDialogOpen)
        }
        AlertDialog(
            onDismissRequest = dismissInvite,
            title = { Text(stringResource(R.string.room_invite_title)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = inviteQuery.value,
                        onValueChange = remember(onLoadInviteSuggestions, inviteQuery) {
                            // The change handler gets the suggestion loader together with the
                            // query holder it writes.
                            ChatRoomInviteQueryChange(onLoadInviteSuggestions, inviteQuery)
                        },
                        label = { Text(stringResource(R.string.room_invite_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Suggestions come from the current state; the column also gets the query
                    // holder and the loader.
                    InviteSuggestionsColumn(state, inviteQuery, onLoadInviteSuggestions)()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = ChatRoomInviteConfirm(onInviteRoomUser, onLoadInviteSuggestions, inviteQuery, inviteDialogOpen),
                    enabled = inviteQuery.value.isNotBlank(),
                ) {
                    Text(stringResource(R.string.room_invite_action))
                }
            },
            dismissButton = {
                TextButton(onClick = dismissInvite) { Text(stringResource(R.string.btn_cancel)) }
            },
        )
    }

    // Revoke an invited user's invite.
    pendingRevokeInviteUser.value?.let { revokeUser ->
        val dismissRevoke = remember(pendingRevokeInviteUser) { DismissRevokeInviteAction(pendingRevokeInviteUser) }
        AlertDialog(
            onDismissRequest = dismissRevoke,
            title = { Text(stringResource(R.string.room_revoke_invite_title, revokeUser.username)) },
            confirmButton = {
                TextButton(onClick = RevokeInviteConfirmAction(onRevokeRoomInvite, revokeUser, pendingRevokeInviteUser)) {
                    Text(stringResource(R.string.btn_revoke), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = dismissRevoke) { Text(stringResource(R.string.btn_cancel)) }
            },
        )
    }

    // Receives the image states the picker fills, the draft field for the caption, and the sending
    // flag.
    PendingImageSendDialog(
        pendingImageBytes = pendingImageBytes,
        pendingImagePreview = pendingImagePreview,
        pendingImageCaption = pendingImageCaption,
        draftField = draftField,
        onDraftChange = onChangeDraft,
        sendingImage = state.isSendingImage,
        onSendImage = onSendImage,
    )
    // The viewer reads the same image cache the list fills, along with the preview id, animation
    // seed and loading flag.
    ChatRoomImageViewer(imagePreviewMessageId, imagePreviewAnimSeed, imagePreviewLoading, imageCache)
}

/** One user of the room: name and presence; tap selects them as private recipient. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RoomUserChip(
    user: ApiRoomUser,
    isSelectedPrivate: Boolean,
    onSelectPrivateRecipient: () -> Unit,
    onLongPressRevokeInvite: () -> Unit,
) {
    // Gson may leave presence_status null despite its type.
    val presenceStatus: String? = user.presenceStatus
    // Priority runs from "in_room" to online ("online" status or isOnline == 1) to offline; e.g. a
    // null status with isOnline == 1 shows as online.
    val presence = when {
        presenceStatus == "in_room" -> stringResource(R.string.presence_in_room)
        presenceStatus == "online" || user.isOnline == 1 -> stringResource(R.string.presence_online)
        else -> stringResource(R.string.presence_offline)
    }
    // The dot colour follows the same three-way order as the presence label, so the two always
    // agree.
    val dotColor = when {
        presenceStatus == "in_room" -> MaterialTheme.colorScheme.primary
        presenceStatus == "online" || user.isOnline == 1 -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.outline
    }
    val shape = RoundedCornerShape(999.dp)
    // Clipping before combinedClickable keeps the touch ripple inside the pill shape.
    Surface(
        shape = shape,
        color = if (isSelectedPrivate) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier
            .clip(shape)
            .combinedClickable(onClick = onSelectPrivateRecipient, onLongClick = onLongPressRevokeInvite),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = "●", color = dotColor, style = MaterialTheme.typography.labelSmall)
            Text(
                text = user.username.ifBlank { user.loginUsername },
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = presence,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Lazy list key of a room user. */
internal fun ChatRoomUserKey(user: ApiRoomUser): Any = "room_user_${user.id}"

/** One entry of the message action menu and of the format panel: a glyph and a label. */
@Composable
internal fun MessageActionItem(icon: String, label: String, onClick: () -> Unit) {
    // clickable comes after clip, so the ripple is rounded, and before padding, so the whole
    // padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = icon, style = MaterialTheme.typography.titleMedium)
        Text(text = label, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Content of the edit banner's cancel chip. */
@Composable
internal fun EditBannerCancelContent() {
    Text(
        text = stringResource(R.string.btn_cancel),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** Opens the reaction picker on the message, or closes it when it is already open there. */
internal fun onMessageShortTap(
    reactionPickerMessageId: MutableState<Long?>,
    reactionPickerExpanded: MutableState<Boolean>,
    msg: ApiMessage,
) {
    // Example: with the picker open on message 5, tapping 5 closes it; tapping 7 moves it to 7
    // only when 7 has no deletedAt, otherwise the picker is left as it was. The expanded list is
    // collapsed in every case.
    if (readReactionPickerMessageId(reactionPickerMessageId) == msg.id) {
        writeReactionPickerMessageId(reactionPickerMessageId, null)
    } else if (msg.deletedAt.isNullOrBlank()) {
        writeReactionPickerMessageId(reactionPickerMessageId, msg.id)
    }
    writeReactionPickerExpanded(reactionPickerExpanded, false)
}

/** Placeholder of the draft field. */
internal val chatDraftPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.chat_placeholder))
}

/**
 * The draft field's change handler: keeps the whole value (text and selection) and tells the
 * draft's owner only when the text changed.
 */
internal class ChatDraftChangeLambda(
    private val onDraftChange: (String) -> Unit,
    private val draftField: MutableState<TextFieldValue>,
    private val showEmojiPanel: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // The comparison must happen before the assignment, since afterwards the texts would
        // always match. Cursor moves and selection changes update only the field and do not reach
        // the draft's owner.
        val textChanged = value.text != draftField.value.text
        draftField.value = value
        if (textChanged) onDraftChange(value.text)
    }
}

/** Puts a new value into the draft field and hands its text to the draft's owner. */
internal fun chatRoomScreenCommitDraft(
    onDraftChange: (String) -> Unit,
    draftField: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // The field is set first, so when the owner's text comes back through state.messageText the
    // sync effect sees equal text and keeps the selection set here.
    draftField.value = value
    onDraftChange(value.text)
}

/**
 * Wraps the selection in marker (e.g. "**" for bold) and keeps the wrapped text selected; with
 * no selection the markers are inserted at the cursor, which is placed between them.
 */
internal fun applyInlineFormat(
    draftField: MutableState<TextFieldValue>,
    onDraftChange: (String) -> Unit,
    marker: String,
) {
    val value = draftField.value
    // min and max put a backwards selection in order before it is sliced.
    val start = value.selection.min
    val end = value.selection.max
    val text = value.text
    // Example: "say hi" with 4..6 selected and marker "**" becomes "say **hi**" with 6..8
    // selected. A bare cursor at 3 becomes "say**** hi" with the cursor at 5, between the markers.
    val newText = text.substring(0, start) + marker + text.substring(start, end) + marker + text.substring(end)
    chatRoomScreenCommitDraft(
        onDraftChange,
        draftField,
        TextFieldValue(newText, TextRange(start + marker.length, end + marker.length)),
    )
}

/** Copies the selected draft text to the clipboard; nothing happens without a selection. */
internal fun copySelection(clipboardManager: ClipboardManager, draftField: MutableState<TextFieldValue>) {
    val value = draftField.value
    if (value.selection.collapsed) return
    // min and max make a selection dragged backwards copy the same text as a forward one.
    clipboardManager.setText(AnnotatedString(value.text.substring(value.selection.min, value.selection.max)))
}

/** Copies the selected draft text to the clipboard and removes it from the draft. */
internal fun cutSelection(
    clipboardManager: ClipboardManager,
    draftField: MutableState<TextFieldValue>,
    onDraftChange: (String) -> Unit,
) {
    val value = draftField.value
    if (value.selection.collapsed) return
    // Copying reads the same field value, so the clipboard gets exactly the text removed next.
    copySelection(clipboardManager, draftField)
    val start = value.selection.min
    // Example: "abcdef" with 1..4 selected becomes "aef" with the cursor collapsed at 1.
    val newText = value.text.removeRange(start, value.selection.max)
    chatRoomScreenCommitDraft(onDraftChange, draftField, TextFieldValue(newText, TextRange(start)))
}

/** Replaces the draft's selection (or inserts at the cursor) with the clipboard text. */
internal fun pasteClipboard(
    clipboardManager: ClipboardManager,
    draftField: MutableState<TextFieldValue>,
    onDraftChange: (String) -> Unit,
) {
    // An empty clipboard ends the call and leaves the draft untouched.
    val pasted = clipboardManager.getText()?.text ?: return
    val value = draftField.value
    val start = value.selection.min
    val newText = value.text.replaceRange(start, value.selection.max, pasted)
    // Example: "abc" with the cursor at 1 and "XY" pasted gives "aXYbc" with the cursor at 3, just
    // after the pasted text.
    chatRoomScreenCommitDraft(onDraftChange, draftField, TextFieldValue(newText, TextRange(start + pasted.length)))
}
