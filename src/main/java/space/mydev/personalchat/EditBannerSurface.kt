/*
 * Wraps the edit banner row in a rounded, flat secondary-container surface that spans the full
 * width. All four composer states are passed straight through to the row.
 */
package space.mydev.personalchat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

internal class EditBannerSurface(
    private val draftField: MutableState<TextFieldValue>,
    private val onDraftChange: (String) -> Unit,
    private val showFormatPanel: MutableState<Boolean>,
    private val pendingEditMessageId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondaryContainer,
            shape = RoundedCornerShape(12.dp),
            content = {
                EditBannerRow(draftField, onDraftChange, showFormatPanel, pendingEditMessageId)()
            },
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null
        )
    }
}
