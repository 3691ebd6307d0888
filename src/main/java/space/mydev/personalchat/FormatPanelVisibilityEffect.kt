package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FormatPanelVisibilityEffect(
    private val canCompose: Boolean,
    private val hasSelection: Boolean,
    private val showFormatPanel: MutableState<Boolean>,
) {
    // The format panel is shown only while composing with a text selection.
    suspend fun invoke(scope: CoroutineScope) {
        when {
            // canCompose is checked first, so a text selection never opens the panel while
            // composing is not allowed.
            !canCompose -> setShowFormatPanel(showFormatPanel, false)
            hasSelection -> setShowFormatPanel(showFormatPanel, true)
            else -> setShowFormatPanel(showFormatPanel, false)
        }
    }
}
