/*
 * Cuts the draft's selected text to the clipboard, reporting the shortened draft through the
 * change callback, then closes the format panel so it does not remain over the edited text.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue

internal class CutSelectionAction(
    private val clipboardManager: ClipboardManager,
    private val draftField: MutableState<TextFieldValue>,
    private val onDraftChange: (String) -> Unit,
    private val showFormatPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cutSelection(clipboardManager, draftField, onDraftChange)
        setShowFormatPanel(showFormatPanel, false)
    }
}
