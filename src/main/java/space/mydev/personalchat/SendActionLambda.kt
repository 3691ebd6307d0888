package space.mydev.personalchat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

/**
 * 发送按钮同步执行 onSendMessage/onEditMessage；失败须 catch 并 Toast。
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

    /**
     * The edit id is read once here, so the edit branch and its cleanup both use the same value.
     */
    override fun invoke() {
        val editing = editingMessageId
        val pendingEdit = editing
        // Any exception from sending or editing is caught here and reported with a Toast instead
        // of crashing the click.
        val runCatching = runCatching {
            if (pendingEdit != null) {
                onEditMessage(pendingEdit, chatRoomScreenLambda142(draftField).text)
                // The pending edit and the draft are cleared only after onEditMessage returns; if
                // it throws, both are kept so the user can retry.
                chatRoomScreenLambda152(
                    pendingEditMessageId,
                    null
                )
                chatRoomScreenCommitDraft(
                    onDraftChange,
                    draftField,
                    TextFieldValue("")
                )
            } else {
                onSendMessage()
            }
        }
        if (runCatching.isFailure) {
            Toast.makeText(
                context,
                context.getString(R.string.send_failed_try_again),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        // The keyboard and both panels are closed whether or not the send succeeded.
        keyboard?.hide()
        chatRoomScreenLambda138(
            showEmojiPanel,
            false
        )
        chatRoomScreenLambda140(
            showFormatPanel,
            false
        )
    }
}
