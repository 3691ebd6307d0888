/*
 * Builds the row content for the sign-in button from an AuthUiState given at construction, so
 * callers pass in the current state when they create it.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import space.mydev.personalchat.auth.AuthUiState

internal class LoginButtonContent(private val state: AuthUiState) {
    // Shows a spinner while a request is running, the sign-in label otherwise
    val content: @Composable RowScope.() -> Unit = {
        if (state.loading) {
            // An 18 dp height and a thin 2 dp stroke size the spinner to sit within the button.
            CircularProgressIndicator(
                modifier = Modifier.height(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(stringResource(R.string.btn_sign_in))
        }
    }
}
