/*
 * Provides a factory for the admin invite-code field state, initially holding no text.
 */
package space.mydev.personalchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val adminPanelInviteCodeInit: () -> MutableState<String> = {
    mutableStateOf("")
}
