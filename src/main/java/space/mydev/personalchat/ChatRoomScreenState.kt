/*
 * Holds no state of its own: the chat room's state holders are created and remembered by the
 * caller, and each function here only passes a value into or out of the holder it is given.
 * Writing through a holder is a Compose snapshot write, so composables that read that holder
 * during composition are recomposed. No function checks, clamps or compares the values it passes
 * through, so callers must keep ranges and pairings (such as an id together with its loading flag)
 * consistent themselves.
 */
package space.mydev.personalchat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiRoomUser

// One-line accessors of the chat room's remembered state: each reads or writes one state holder.

// Composer, panels and pending edit / delete / action.
internal fun readDraftField(draftField: MutableState<TextFieldValue>): TextFieldValue = draftField.value
/**
 * Whether writing a value equal to the current one still triggers recomposition depends on the
 * policy the holder was created with, not on this function.
 */
internal fun setShowEmojiPanel(showEmojiPanel: MutableState<Boolean>, value: Boolean) { showEmojiPanel.value = value }
internal fun setShowFormatPanel(showFormatPanel: MutableState<Boolean>, value: Boolean) { showFormatPanel.value = value }
/**
 * Edit and delete targets are separate holders, so both can be set at once; nothing here clears
 * one when the other is written.
 */
internal fun setPendingEditMessageId(pendingEditMessageId: MutableState<Long?>, value: Long?) { pendingEditMessageId.value = value }
internal fun setPendingDeleteMessageId(pendingDeleteMessageId: MutableState<Long?>, value: Long?) { pendingDeleteMessageId.value = value }
/**
 * Stores the whole message object rather than its id, so readers see the copy captured at the time
 * of writing, not later server updates of that message.
 */
internal fun writePendingActionMessage(pendingActionMessage: MutableState<ApiMessage?>, value: ApiMessage?) { pendingActionMessage.value = value }

// Reaction picker.
internal fun readReactionPickerMessageId(reactionPickerMessageId: MutableState<Long?>): Long? = reactionPickerMessageId.value
/**
 * The picker's target message and its expanded flag are independent holders; writing a new id
 * leaves the expanded flag as it was.
 */
internal fun writeReactionPickerMessageId(reactionPickerMessageId: MutableState<Long?>, value: Long?) { reactionPickerMessageId.value = value }
internal fun readReactionPickerExpanded(reactionPickerExpanded: MutableState<Boolean>): Boolean = reactionPickerExpanded.value
internal fun writeReactionPickerExpanded(reactionPickerExpanded: MutableState<Boolean>, value: Boolean) { reactionPickerExpanded.value = value }

// Invites.
internal fun setInviteDialogOpen(inviteDialogOpen: MutableState<Boolean>, value: Boolean) { inviteDialogOpen.value = value }
internal fun setPendingRevokeInviteUser(pendingRevokeInviteUser: MutableState<ApiRoomUser?>, value: ApiRoomUser?) { pendingRevokeInviteUser.value = value }

// Image preview.
internal fun writeImagePreviewLoading(imagePreviewLoading: MutableState<Boolean>, value: Boolean) { imagePreviewLoading.value = value }
internal fun writeImagePreviewMessageId(imagePreviewMessageId: MutableState<Long?>, value: Long?) { imagePreviewMessageId.value = value }
/**
 * MutableIntState exposes intValue, which reads the primitive without boxing it into an Int
 * object.
 */
internal fun readImagePreviewAnimSeed(imagePreviewAnimSeed: MutableIntState): Int = imagePreviewAnimSeed.intValue
internal fun writeImagePreviewAnimSeed(imagePreviewAnimSeed: MutableIntState, value: Int) { imagePreviewAnimSeed.intValue = value }

// Voice playback.
internal fun readMediaPlayer(mediaPlayer: MutableState<MediaPlayer?>): MediaPlayer? = mediaPlayer.value
/**
 * Only the reference is replaced; the previous player is neither stopped nor released here, so
 * ending its playback and releasing it stays with the caller.
 */
internal fun writeMediaPlayer(mediaPlayer: MutableState<MediaPlayer?>, value: MediaPlayer?) { mediaPlayer.value = value }
internal fun readPlayingVoiceMessageId(playingVoiceMessageId: MutableState<Long?>): Long? = playingVoiceMessageId.value
internal fun writePlayingVoiceMessageId(playingVoiceMessageId: MutableState<Long?>, value: Long?) { playingVoiceMessageId.value = value }
/**
 * Position and duration are plain milliseconds; nothing here keeps the position at or below the
 * duration.
 */
internal fun writeVoicePlaybackPositionMs(voicePlaybackPositionMs: MutableState<Long>, value: Long) { voicePlaybackPositionMs.value = value }
internal fun readVoicePlaybackDurationMs(voicePlaybackDurationMs: MutableState<Long>): Long = voicePlaybackDurationMs.value
internal fun writeVoicePlaybackDurationMs(voicePlaybackDurationMs: MutableState<Long>, value: Long) { voicePlaybackDurationMs.value = value }
internal fun writeMediaLoadingVoiceId(mediaLoadingVoiceId: MutableState<Long?>, value: Long?) { mediaLoadingVoiceId.value = value }

// Voice recording.
internal fun readIsRecordingVoice(isRecordingVoice: MutableState<Boolean>): Boolean = isRecordingVoice.value
internal fun readIsRecordingLocked(isRecordingLocked: MutableState<Boolean>): Boolean = isRecordingLocked.value
internal fun writeIsRecordingLocked(isRecordingLocked: MutableState<Boolean>, value: Boolean) { isRecordingLocked.value = value }
/**
 * The drag offsets use MutableFloatState, so frequent gesture updates avoid boxing each Float.
 */
internal fun readRecordingDragDx(recordingDragDx: MutableFloatState): Float = recordingDragDx.floatValue
internal fun writeRecordingDragDx(recordingDragDx: MutableFloatState, value: Float) { recordingDragDx.floatValue = value }
internal fun readRecordingDragDy(recordingDragDy: MutableFloatState): Float = recordingDragDy.floatValue
internal fun writeRecordingDragDy(recordingDragDy: MutableFloatState, value: Float) { recordingDragDy.floatValue = value }
/**
 * These two take a read-only State, so only readers exist here; their values change only where the
 * owner of the holder sets them.
 */
internal fun readLatestCanCompose(latestCanCompose: State<Boolean>): Boolean = latestCanCompose.value
internal fun readLatestSendingVoice(latestSendingVoice: State<Boolean>): Boolean = latestSendingVoice.value
