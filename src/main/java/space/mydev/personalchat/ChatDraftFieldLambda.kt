/*
 * Renders the chat draft as an outlined text field that takes the row's spare width and can grow
 * to several lines. It reads the current value from the shared draft state. Each edit goes through
 * a remembered ChatDraftChangeLambda built from that same draft state, the change callback and the
 * emoji panel flag.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

internal class ChatDraftFieldLambda(
    private val rowScope: RowScope,
    private val draftField: MutableState<TextFieldValue>,
    private val onDraftChange: (String) -> Unit,
    private val showEmojiPanel: MutableState<Boolean>,
    private val canCompose: Boolean,
) {

    @Composable
    operator fun invoke() {
        val field = readDraftField(draftField)
        val modifier =
            with(rowScope) {
                // weight is only available in RowScope, hence with(rowScope); weight 1.0f gives
                // the field the width left after the row's unweighted children are measured, and
                // the test tag lets UI tests find it.
                Modifier.weight(1.0f).testTag(CHAT_DRAFT_FIELD_TAG)
            }
        val keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                autoCorrect = true,
                imeAction = ImeAction.Default,
            )
        val shape =
            RoundedCornerShape(22.dp)
        val onValueChange =
            remember(draftField, onDraftChange, showEmojiPanel) {
                ChatDraftChangeLambda(
                    onDraftChange,
                    draftField,
                    showEmojiPanel
                )
            }
        // The field starts at one line, grows up to six and scrolls after that. While canCompose
        // is false it is disabled, so no edits reach onValueChange.
        OutlinedTextField(
            value = field,
            onValueChange = onValueChange,
            modifier = modifier,
            enabled = canCompose,
            placeholder = chatDraftPlaceholder,
            keyboardOptions = keyboardOptions,
            singleLine = false,
            maxLines = 6,
            minLines = 1,
            shape = shape,
        )
    }
}
