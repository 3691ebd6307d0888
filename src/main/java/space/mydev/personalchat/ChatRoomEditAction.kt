/*
 * Callable that switches the composer to editing a chosen message. It records the message id as
 * the pending edit and loads the message body into the draft. It then hides the emoji and format
 * panels and clears the pending action message.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import space.mydev.personalchat.network.ApiMessage

internal class ChatRoomEditAction(
    private val actionMessage: ApiMessage,
    private val pendingEditMessageId: MutableState<Long?>,
    private val onDraftChange: (String) -> Unit,
    private val draftField: MutableState<TextFieldValue>,
    private val showEmojiPanel: MutableState<Boolean>,
    private val showFormatPanel: MutableState<Boolean>,
    private val pendingActionMessage: MutableState<ApiMessage?>,
) : () -> Unit {
    override fun invoke() {
        pendingEditMessageId.value = actionMessage.id
        // The draft text becomes the body, and a null body becomes empty text. The cursor is
        // collapsed at the end, so a body of "hi" gives selection 2..2.
        chatRoomScreenCommitDraft(onDraftChange, draftField, TextFieldValue(actionMessage.body.orEmpty(), TextRange(actionMessage.body.orEmpty().length)))
        showEmojiPanel.value = false
        showFormatPanel.value = false
        pendingActionMessage.value = null
    }
}
