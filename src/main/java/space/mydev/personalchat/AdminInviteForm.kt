/*
 * Shows the create-invite form: a title, one text field bound to the caller's createInviteCode
 * holder, and a button that hands the field's text to onCreateInvite.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Create-invite form. A blank code is passed on as is (the server then makes one); the field is
 * cleared after the call.
 */
@Composable
internal fun AdminInviteForm(
    createInviteCode: MutableState<String>,
    onCreateInvite: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(R.string.admin_create_invite),
            fontWeight = FontWeight.SemiBold
        )
        // Every keystroke is written into the caller's holder, so the text survives recomposition
        // of this form and the caller can read or reset it.
        OutlinedTextField(
            value = createInviteCode.value,
            onValueChange = { createInviteCode.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.admin_custom_code_optional)) },
            singleLine = true
        )
        // The callback gets the text before the field is reset; in the reverse order it would
        // always receive an empty string.
        Button(
            onClick = {
                onCreateInvite(createInviteCode.value)
                createInviteCode.value = ""
            }
        ) {
            Text(stringResource(R.string.btn_create_invite))
        }
    }
}
