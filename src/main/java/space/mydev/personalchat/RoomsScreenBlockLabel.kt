/*
 * Supplies the text for a row's block toggle. It shows the unblock string when the room is already
 * blocked and the block string otherwise.
 */
package space.mydev.personalchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class RoomsScreenBlockLabel(
    private val blocked: Boolean
) {
    @Composable
    fun RowScope.Label() {
        Text(
            stringResource(
                if (blocked) {
                    R.string.room_action_unblock
                } else {
                    R.string.room_action_block
                }
            )
        )
    }
}
