/*
 * Cancels an in-progress message edit by clearing the pending edit id, committing an empty draft
 * through both the field and the change callback, and then hiding the format panel.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class ClearEditAndDraftAction(
    private val pendingEditMessageId: MutableState<Long?>,
    private val onDraftChange: (String) -> Unit,
    private val draftField: MutableState<TextFieldValue>,
    private val showFormatPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setPendingEditMessageId(pendingEditMessageId, null)
        chatRoomScreenCommitDraft(onDraftChange, draftField, TextFieldValue(""))
        setShowFormatPanel(showFormatPanel, false)
    }
}
