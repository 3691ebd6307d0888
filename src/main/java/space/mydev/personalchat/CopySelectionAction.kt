/*
 * Copies the draft's current selection to the clipboard and then hides the format panel, as a
 * no-argument function that fits any () -> Unit parameter.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue

internal class CopySelectionAction(
    private val clipboardManager: ClipboardManager,
    private val draftField: MutableState<TextFieldValue>,
    private val showFormatPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        copySelection(clipboardManager, draftField)
        setShowFormatPanel(showFormatPanel, false)
    }
}
