/*
 * Remembers a pending image caption string state that starts empty and is kept across the caller's
 * recompositions.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun pendingImageCaptionInitializer(): MutableState<String> = remember { mutableStateOf("") }
