/*
 * Provides a new observable icon draft for renaming, starting at the icon name "chat".
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RenameIconDraftState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("chat")
}
