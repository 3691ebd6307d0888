/*
 * Each call creates a new MutableState starting as an empty string, giving every caller a separate
 * holder.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthScreenLoginPassword : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
