/*
 * Creates an empty observable nickname draft, and each call yields an independent state holder.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NicknameDraftState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
