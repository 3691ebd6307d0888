/*
 * Provides a new observable draft for rename text, starting empty on every call.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RenameDraftState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
