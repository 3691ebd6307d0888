/*
 * Remembers a voice speed index as an int state that starts at 0 and is kept across the caller's
 * recompositions.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

@Composable
internal fun voiceSpeedIndexInitializer(): MutableIntState = remember { mutableIntStateOf(0) }
