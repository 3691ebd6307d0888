/*
 * Renders one chat message as a bubble whose colour, alignment, badges and content depend entirely
 * on the values it is given, so playback, image, picker and highlight state all live with the
 * caller. MessageBubble first decides whether the message is the current user's and whether it is
 * deleted, then fills the bubble from the header, the reply quote and exactly one body form: a
 * deleted notice, a voice player, an image with an optional caption, or formatted text. Taps,
 * seeks, reactions and jumps are not handled here but reported back through the callbacks. Text
 * bodies pass through formatMessageBody, which turns paired inline markers into nested styled
 * spans.
 */
package space.mydev.personalchat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.network.ApiMessage
import space.mydev.personalchat.network.ApiMessageReaction

/** Test tag of a voice message's seek bar (it has no text). */
internal const val VOICE_SEEK_BAR_TAG = "voice_seek_bar"

/**
 * One message of the room: author, private / new badges, reply quote, body (or image / voice),
 * edited and deleted marks, reactions and the reaction picker. Tapping the bubble opens the
 * message action menu (or closes an open reaction picker); long-press opens the menu too.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: ApiMessage,
    currentUsername: String,
    currentLoginUsername: String,
    currentUserId: Long,
    isHighlighted: Boolean,
    isMediaLoading: Boolean,
    isVoicePlaying: Boolean,
    voicePositionMs: Long,
    voiceDurationMs: Long,
    voiceSpeed: Float,
    voiceTranscript: String?,
    isVoiceTranscribing: Boolean,
    onVoiceSpeedToggle: () -> Unit,
    onVoicePositionChanged: (Long) -> Unit,
    onVoiceTranscribe: (Boolean) -> Unit,
    imageBitmap: ImageBitmap?,
    imageLoading: Boolean,
    onImageClicked: () -> Unit,
    onVoicePlayToggle: () -> Unit,
    onOpenMessageActions: () -> Unit,
    onToggleReactionExpansion: () -> Unit,
    reactions: List<ApiMessageReaction>,
    showReactionPicker: Boolean,
    reactionOptions: List<String>,
    canToggleReactionExpansion: Boolean,
    reactionPickerExpanded: Boolean,
    onReactionPickerDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onJumpToMessage: (Long) -> Unit,
    isJumpHighlighted: Boolean,
    isRecentlySeen: Boolean,
) {
    // Ownership is resolved in order: a positive user id compares ids; otherwise a non-blank login
    // name compares case-insensitively, so login "Ann" matches "ann"; only when both are missing
    // does the display name have to match exactly.
    val isMine = when {
        currentUserId > 0L -> message.userId == currentUserId
        currentLoginUsername.isNotBlank() -> message.loginUsername.equals(currentLoginUsername, ignoreCase = true)
        else -> message.username == currentUsername
    }
    // A null or blank deletedAt counts as not deleted; any other text marks the message as
    // deleted.
    val isDeleted = !message.deletedAt.isNullOrBlank()
    val baseColor = if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    // Colour priority: a jump highlight beats the new / recently seen tint, which beats the own /
    // other base colour; animateColorAsState fades between them instead of switching at once.
    val bubbleColor by animateColorAsState(
        targetValue = when {
            isJumpHighlighted -> MaterialTheme.colorScheme.tertiaryContainer
            isHighlighted || isRecentlySeen -> MaterialTheme.colorScheme.secondaryContainer
            else -> baseColor
        },
        label = "bubbleColor",
    )
    // One shape object serves both the surface and the clip, so the ripple stays inside the same
    // rounded corners.
    val shape = RoundedCornerShape(16.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        // Clipping comes before combinedClickable so the click ripple is cut to the rounded shape;
        // the 320dp cap keeps long messages from spanning the whole row.
        Surface(
            shape = shape,
            color = bubbleColor,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(shape)
                .combinedClickable(
                    onClick = if (showReactionPicker) onReactionPickerDismiss else onOpenMessageActions,
                    onLongClick = onOpenMessageActions,
                ),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The new badge in the header uses the same isHighlighted flag that tints the
                // bubble.
                MessageBubbleHeader(message, isMine, isHighlighted)

                val replyId = message.replyToMessageId
                // A deleted message shows no reply quote, even when it still has a reply id.
                if (replyId != null && !isDeleted) {
                    // Keyed on the jump callback and the reply id, so the click object is reused
                    // across recompositions; the lambda passed in skips null ids before calling
                    // onJumpToMessage.
                    val onReplyClick = remember(onJumpToMessage, replyId) {
                        MessageBubbleReplyClick({ id -> if (id != null) onJumpToMessage(id) }, replyId)
                    }
                    MessageBubbleReplyQuote(message, onReplyClick)
                }

                when {
                    // Names whoever deleted the message, falling back to the author when
                    // deletedByUsername is null or blank.
                    isDeleted -> Text(
                        text = stringResource(
                            R.string.message_deleted_by,
                            message.deletedByUsername?.takeIf { it.isNotBlank() } ?: message.username,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // messageType is compared exactly and case-sensitively; any type other than
                    // "voice" or "image" falls through to the plain text branch.
                    message.messageType == "voice" -> MessageBubbleVoice(
                        message = message,
                        isMediaLoading = isMediaLoading,
                        isVoicePlaying = isVoicePlaying,
                        voicePositionMs = voicePositionMs,
                        voiceDurationMs = voiceDurationMs,
                        voiceSpeed = voiceSpeed,
                        voiceTranscript = voiceTranscript,
                        isVoiceTranscribing = isVoiceTranscribing,
                        onVoiceSpeedToggle = onVoiceSpeedToggle,
                        onVoicePositionChanged = onVoicePositionChanged,
                        onVoiceTranscribe = onVoiceTranscribe,
                        onVoicePlayToggle = onVoicePlayToggle,
                    )
                    message.messageType == "image" -> {
                        MessageBubbleImage(imageBitmap, imageLoading, onImageClicked)
                        // An image message shows its body only as a caption, and only when the
                        // body is non-blank.
                        if (!message.body.isNullOrBlank()) {
                            Text(text = formatMessageBody(message.body), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    else -> Text(
                        text = formatMessageBody(message.body.orEmpty()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // The edited mark is hidden on deleted messages, even if editedAt is set.
                if (!isDeleted && !message.editedAt.isNullOrBlank()) {
                    Text(
                        text = stringResource(R.string.message_edited_suffix),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Reactions are dropped on deleted messages; the row scrolls sideways so many
                // chips stay on one line instead of wrapping.
                if (!isDeleted && reactions.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        reactions.forEach { reaction ->
                            val mine = reaction.mine == 1
                            // A reaction counts as the user's own only when mine equals 1; tapping
                            // any chip reports just its emoji, so adding or removing is left to
                            // the caller.
                            Surface(
                                selected = mine,
                                onClick = { onReact(reaction.emoji) },
                                shape = RoundedCornerShape(999.dp),
                                color = if (mine) {
                                    // Own reactions get a translucent primary tint and bold text,
                                    // while others use a lighter surface tint.
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                                } else {
                                    MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                                },
                            ) {
                                // Shows the emoji and its count separated by a space, for example
                                // "👍 3".
                                Text(
                                    text = "${reaction.emoji} ${reaction.count}",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = if (mine) FontWeight.Bold else FontWeight.Normal,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The picker animates in and out below the bubble and stays hidden on deleted messages
        // even when showReactionPicker is true.
        AnimatedVisibility(visible = showReactionPicker && !isDeleted) {
            // ReactionBarVisibleContent returns content that is invoked at once with the
            // AnimatedVisibility scope as its argument.
            ReactionBarVisibleContent(
                reactionOptions = reactionOptions,
                canToggleReactionExpansion = canToggleReactionExpansion,
                onToggleReactionExpansion = onToggleReactionExpansion,
                onReactionClick = onReact,
                isReactionExpansionOpen = reactionPickerExpanded,
            )(this)
        }
    }
}

/** Author line with the private and new badges. */
@Composable
private fun MessageBubbleHeader(message: ApiMessage, isMine: Boolean, isHighlighted: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A blank display name is replaced by the fallback string.
        Text(
            text = message.username.ifBlank { stringResource(R.string.user_fallback) },
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        // The private badge appears only when isPrivate equals 1; the recipient is named only on
        // the user's own messages with a non-blank recipient, otherwise the generic badge is used.
        if (message.isPrivate == 1) {
            val recipient = message.recipientUsername.orEmpty()
            MessageBubbleBadge(
                text = if (isMine && recipient.isNotBlank()) {
                    stringResource(R.string.message_private_to_badge, recipient)
                } else {
                    stringResource(R.string.message_private_badge)
                },
                color = MaterialTheme.colorScheme.tertiary,
                textColor = MaterialTheme.colorScheme.onTertiary,
            )
        }
        if (isHighlighted) {
            MessageBubbleBadge(
                text = stringResource(R.string.message_new_badge),
                color = MaterialTheme.colorScheme.primary,
                textColor = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/**
 * Pill-shaped label: a 999dp corner radius is clamped to half the height, which fully rounds the
 * ends.
 */
@Composable
private fun MessageBubbleBadge(text: String, color: Color, textColor: Color) {
    Surface(shape = RoundedCornerShape(999.dp), color = color) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = textColor,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}

/** The quoted message a reply refers to; tapping it jumps to the original. */
@Composable
private fun MessageBubbleReplyQuote(message: ApiMessage, onReplyClick: () -> Unit) {
    // Image and voice originals are shown by a label; a text original shows its body, or the
    // fallback when the body is null or blank.
    val preview = when (message.replyToMessageType) {
        "image" -> stringResource(R.string.message_image)
        "voice" -> stringResource(R.string.message_voice)
        else -> message.replyToBody?.takeIf { it.isNotBlank() } ?: stringResource(R.string.reply_preview_fallback)
    }
    // Clipped before clickable so the ripple follows the 10dp corners, matching the surface shape.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onReplyClick),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(
                text = message.replyToUsername.orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            // The quoted text is capped at two lines with an ellipsis, so a long original does not
            // stretch the bubble.
            Text(
                text = preview,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The picture of an image message, its loading state, or the hint to tap and open it. */
@Composable
private fun MessageBubbleImage(imageBitmap: ImageBitmap?, imageLoading: Boolean, onImageClicked: () -> Unit) {
    // A decoded bitmap wins over the loading row, which wins over the tap hint; both the picture
    // and the hint call onImageClicked.
    when {
        // Fit scales the picture to lie within 260 by 260dp while keeping its aspect ratio.
        imageBitmap != null -> Image(
            bitmap = imageBitmap,
            contentDescription = stringResource(R.string.message_image),
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .heightIn(max = 260.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onImageClicked),
        )
        imageLoading -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(text = stringResource(R.string.image_loading_title), style = MaterialTheme.typography.bodySmall)
        }
        else -> Text(
            text = stringResource(R.string.tap_to_open_image),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable(onClick = onImageClicked),
        )
    }
}

/** Voice message: play / stop row, seek bar with position and duration, speed chip, transcript. */
@Composable
private fun MessageBubbleVoice(
    message: ApiMessage,
    isMediaLoading: Boolean,
    isVoicePlaying: Boolean,
    voicePositionMs: Long,
    voiceDurationMs: Long,
    voiceSpeed: Float,
    voiceTranscript: String?,
    isVoiceTranscribing: Boolean,
    onVoiceSpeedToggle: () -> Unit,
    onVoicePositionChanged: (Long) -> Unit,
    onVoiceTranscribe: (Boolean) -> Unit,
    onVoicePlayToggle: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight(1f) lets the play area take all the width the speed chip leaves free in the
            // row.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onVoicePlayToggle),
            ) {
                // BubbleContentLambda returns the play row's content, which is invoked immediately
                // inside the surface.
                BubbleContentLambda(
                    voiceIconBg = MaterialTheme.colorScheme.primary,
                    isVoicePlaying = isVoicePlaying,
                    isVoiceLoading = isMediaLoading,
                    voiceIconColor = MaterialTheme.colorScheme.onPrimary,
                    msg = message,
                )()
            }
            Surface(
                onClick = onVoiceSpeedToggle,
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                SpeedLabelLambda(voiceSpeedLabel(voiceSpeed))()
            }
        }

        // Clamped to at least 1ms so the progress division below never divides by zero before the
        // duration is known: a duration of 0 becomes 1 and a position of 0 gives progress 0.
        val safeDuration = voiceDurationMs.coerceAtLeast(1L)
        // Keyed on the callback and the clamped duration, because pointerInput restarts its
        // gesture loop whenever this object changes.
        val seekGesture = remember(onVoicePositionChanged, safeDuration) {
            SeekGestureLambda(onVoicePositionChanged, safeDuration)
        }
        // The 20dp box, not the thin progress indicator, receives the seek touches.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .testTag(VOICE_SEEK_BAR_TAG)
                .pointerInput(seekGesture) {
                    // awaitEachGesture runs the block again after each gesture ends; invoke is
                    // called inside with(seekGesture), so it runs with the gesture handler as
                    // receiver.
                    awaitEachGesture { with(seekGesture) { invoke() } }
                },
        ) {
            // Progress is clamped to 0..1: a position of 45000ms against a 30000ms duration gives
            // 1.5, shown as full.
            LinearProgressIndicator(
                progress = { (voicePositionMs.toFloat() / safeDuration).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The label uses the raw duration rather than the clamped one, so an unknown duration
        // appears as zero here.
        Text(
            text = "${formatDuration(voicePositionMs)} / ${formatDuration(voiceDurationMs)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // An ongoing transcription hides any existing transcript; the retry button passes true and
        // the first request passes false.
        when {
            isVoiceTranscribing -> Text(
                text = stringResource(R.string.voice_transcribing),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            voiceTranscript != null -> {
                Text(
                    text = stringResource(R.string.voice_transcript_title),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(text = voiceTranscript, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { onVoiceTranscribe(true) }) {
                    Text(stringResource(R.string.voice_transcribe_retry))
                }
            }
            else -> TextButton(onClick = { onVoiceTranscribe(false) }) {
                Text(stringResource(R.string.voice_transcribe))
            }
        }
    }
}

/** One emoji of the reaction picker. */
@Composable
internal fun ReactionChipLabel(reaction: String) {
    Text(
        text = reaction,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** The picker's expand / collapse chip: "+" shows all reactions, "−" goes back to the frequent ones. */
@Composable
internal fun ReactionExpandLabel(isReactionExpansionOpen: Boolean) {
    // The collapse sign is a minus character, not a hyphen.
    Text(
        text = if (isReactionExpansionOpen) "−" else "+",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Markers are tried in list order and firstOrNull takes the first match, so "**" is checked before
 * "*" and bold is never read as two italics.
 */
private val INLINE_MARKERS = listOf("**", "~~", "__", "*")

/** The body with the format panel's markers shown as styles: **bold**, *italic*, ~~strike~~, __underline__. */
private fun formatMessageBody(text: String): AnnotatedString = buildAnnotatedString { appendFormatted(text) }

/**
 * Scans left to right, collecting plain characters in a buffer; at a marker with a later matching
 * closer it flushes the buffer, formats the inner text recursively inside the marker's style, and
 * resumes after the closer. For "a **b *c* d**" this gives plain "a ", then bold "b ", bold italic
 * "c" and bold " d".
 */
private fun AnnotatedString.Builder.appendFormatted(text: String) {
    val plain = StringBuilder()
    var i = 0
    while (i < text.length) {
        val marker = INLINE_MARKERS.firstOrNull { text.startsWith(it, i) }
        if (marker != null) {
            // Only the same marker can close, at its next occurrence; for "****" the first closer
            // lies directly after the opener, and no later "*" finds a closer, so all four
            // characters stay plain.
            val close = text.indexOf(marker, i + marker.length)
            // An unclosed marker or an empty pair stays as typed.
            if (close > i + marker.length) {
                // The buffered plain text is appended before the styled span so the original order
                // is kept.
                append(plain.toString())
                plain.setLength(0)
                withStyle(inlineStyle(marker)) { appendFormatted(text.substring(i + marker.length, close)) }
                // Skips past the closing marker, so the closer never appears in the output.
                i = close + marker.length
                continue
            }
        }
        // A failed marker consumes only one character, so "**x" with no closer keeps its first "*"
        // and then tries "*x" as an italic opener.
        plain.append(text[i])
        i++
    }
    // Appends whatever plain text is left after the last span, possibly an empty string.
    append(plain.toString())
}

/**
 * Only markers from INLINE_MARKERS reach this function, so the else branch covers the single "*".
 */
private fun inlineStyle(marker: String): SpanStyle = when (marker) {
    "**" -> SpanStyle(fontWeight = FontWeight.Bold)
    "~~" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
    "__" -> SpanStyle(textDecoration = TextDecoration.Underline)
    else -> SpanStyle(fontStyle = FontStyle.Italic)
}
