/*
 * Draws the banner row shown while a message is being edited: a two-line title and hint on the
 * left and a pill-shaped cancel chip on the right. The chip's click runs a ClearEditAndDraftAction
 * built from the same four states this class holds. Because it updates the pending edit id, the
 * draft and the panel flag together, a single tap returns the composer to an empty, non-editing
 * state.
 */
package space.mydev.personalchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Holds the shared composer states so that the cancel action can reset all of them from inside the
 * banner.
 */
internal class EditBannerRow(
    private val draftField: MutableState<TextFieldValue>,
    private val onDraftChange: (String) -> Unit,
    private val showFormatPanel: MutableState<Boolean>,
    private val pendingEditMessageId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weight makes the text column take all the width the chip leaves free, so long
            // hint text wraps instead of pushing the chip off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.edit_message_title),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontWeight = FontWeight.SemiBold
                )
                // The hint uses the same container color at 0.8 alpha, so it reads as secondary to
                // the title above it.
                Text(
                    text = stringResource(R.string.edit_message_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.8f)
                )
            }

            // Tapping the chip cancels editing and clears the draft.
            val cancelEdit = remember(draftField, onDraftChange, showFormatPanel) {
                // The action is remembered across recompositions and is rebuilt only when one of
                // the remember keys changes.
                ClearEditAndDraftAction(pendingEditMessageId, onDraftChange, draftField, showFormatPanel)
            }
            // Compose clamps corner radii to half the smaller side, so 999.dp always gives the
            // chip fully rounded ends.
            Surface(
                modifier = Modifier.clickable(onClick = cancelEdit),
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f),
                content = { EditBannerCancelContent() }
            )
        }
    }
}
