package space.mydev.personalchat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The app's MaterialTheme: light or dark colours after the system setting, drawn on the
 * theme's background so every screen is readable in both modes.
 */
@Composable
fun PersonalChatTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so switching the system mode recomposes with
    // the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    ) {
        // Surface also picks a matching content colour for this background, so text contrasts in
        // both schemes.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}
