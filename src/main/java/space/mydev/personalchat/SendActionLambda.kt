/*
 * Picks the edit path or the send path from the editingMessageId captured at construction, not
 * from pendingEditMessageId. After either path, whether it succeeded or failed, it hides the
 * keyboard and closes both panels.
 */
package space.mydev.personalchat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Send button action: saves the pending edit or sends the draft at once, and shows a Toast if that
 * fails.
 */
internal class SendActionLambda(
    private val rowScope: RowScope,
    private val keyboard: SoftwareKeyboardController?,
    private val editingMessageId: Long?,
    private val onEditMessage: (Long, String) -> Unit,
    private val onSendMessage: () -> Unit,
    private val draftField: MutableState<TextFieldValue>,
    private val pendingEditMessageId: MutableState<Long?>,
    private val onDraftChange: (String) -> Unit,
    private val context: Context,
    private val showEmojiPanel: MutableState<Boolean>,
    private val showFormatPanel: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // runCatching turns any exception thrown by the callbacks into a failed result. A failure
        // then shows a Toast instead of crashing, and the cleanup below still runs.
        val sendResult = runCatching {
            if (editingMessageId != null) {
                onEditMessage(editingMessageId, readDraftField(draftField).text)
                // Clearing the pending edit id and resetting the draft to empty means the next tap
                // sends instead of editing. If onEditMessage throws, neither step runs and the
                // draft text is kept.
                setPendingEditMessageId(
                    pendingEditMessageId,
                    null
                )
                chatRoomScreenCommitDraft(
                    onDraftChange,
                    draftField,
                    TextFieldValue("")
                )
            } else {
                // In send mode this class leaves the draft untouched; any clearing is up to
                // onSendMessage.
                onSendMessage()
            }
        }
        if (sendResult.isFailure) {
            Toast.makeText(
                context,
                context.getString(R.string.send_failed_try_again),
                Toast.LENGTH_SHORT
            ).show()
        }
        // The controller can be null; in that case only the panels are closed.
        keyboard?.hide()
        setShowEmojiPanel(
            showEmojiPanel,
            false
        )
        setShowFormatPanel(
            showFormatPanel,
            false
        )
    }
}
