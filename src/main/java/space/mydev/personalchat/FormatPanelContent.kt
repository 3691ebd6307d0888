/*
 * Draws a full-width panel of seven action rows that all act on one shared draft field and one
 * panel-visibility flag. The class is built with the draft's TextFieldValue state, a text-change
 * callback, the visibility flag and a ClipboardManager, then called as a composable from within an
 * animated-visibility scope. The first two rows hand off to CopySelectionAction and
 * CutSelectionAction objects, which get the visibility flag themselves. The other five rows use
 * inline lambdas that call a helper first and then pass false to setShowFormatPanel.
 */
package space.mydev.personalchat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// Clipboard and inline formatting actions shown in the animated format panel.
internal class FormatPanelContent(
    private val draftField: MutableState<TextFieldValue>,
    private val onDraftChange: (String) -> Unit,
    private val showFormatPanel: MutableState<Boolean>,
    private val clipboardManager: ClipboardManager
) {
    /**
     * As an operator invoke, it lets the caller use an instance like a composable function. The
     * constructor arguments are captured once, while the rows are rebuilt on each recomposition.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        // The Surface gives the rounded 14 dp surfaceVariant background. The Column inside it
        // stacks the rows 6 dp apart and aligns them to the start edge.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                MessageActionItem(
                    icon = "\uD83D\uDCCB",
                    label = "Копировать",
                    onClick = CopySelectionAction(clipboardManager, draftField, showFormatPanel)
                )
                MessageActionItem(
                    icon = "\u2702",
                    label = "Вырезать",
                    onClick = CutSelectionAction(clipboardManager, draftField, onDraftChange, showFormatPanel)
                )
                // Paste gets both the field and onDraftChange, then false goes to
                // setShowFormatPanel, in that order.
                MessageActionItem(
                    icon = "\uD83D\uDCE5",
                    label = "Вставить",
                    onClick = {
                        pasteClipboard(clipboardManager, draftField, onDraftChange)
                        setShowFormatPanel(showFormatPanel, false)
                    }
                )
                // The four formatting labels come from string resources, so they follow the app's
                // locale, while the clipboard rows use fixed literal labels.
                val boldLabel = stringResource(R.string.format_bold)
                MessageActionItem(
                    icon = "B",
                    label = boldLabel,
                    onClick = {
                        applyInlineFormat(draftField, onDraftChange, "**")
                        setShowFormatPanel(showFormatPanel, false)
                    }
                )
                val italicLabel = stringResource(R.string.format_italic)
                MessageActionItem(
                    icon = "I",
                    label = italicLabel,
                    onClick = {
                        applyInlineFormat(draftField, onDraftChange, "*")
                        setShowFormatPanel(showFormatPanel, false)
                    }
                )
                val strikeLabel = stringResource(R.string.format_strike)
                MessageActionItem(
                    icon = "S",
                    label = strikeLabel,
                    onClick = {
                        applyInlineFormat(draftField, onDraftChange, "~~")
                        setShowFormatPanel(showFormatPanel, false)
                    }
                )
                val underlineLabel = stringResource(R.string.format_underline)
                MessageActionItem(
                    icon = "U",
                    label = underlineLabel,
                    onClick = {
                        applyInlineFormat(draftField, onDraftChange, "__")
                        setShowFormatPanel(showFormatPanel, false)
                    }
                )
            }
        }
    }
}
