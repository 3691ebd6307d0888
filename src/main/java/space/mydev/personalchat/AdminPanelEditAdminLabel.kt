/*
 * Draws the text of the admin toggle in the edit-user form. The text is picked from one of two
 * string resources by the edited user's admin flag, so it always offers the opposite of the
 * current role.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AdminPanelEditAdminLabel(
    private val editIsAdmin: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope, composer: Composer, changed: Int) {
        // The label is skipped only when these change flags match and the composer allows
        // skipping; otherwise it is drawn again.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are sent only while a trace is running, and this start is matched by
            // the end call further down.
            if (isTraceInProgress()) {
                traceEventStart(
                    515270861,
                    changed,
                    -1,
                    "space.mydev.personalchat.AdminPanelDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:963)"
                )
            }
            // An edited user who is currently admin gets a label offering to make them a plain
            // user; otherwise it offers making them admin.
            val labelRes = if (editIsAdmin.value) {
                composer.startReplaceableGroup(997076266)
                R.string.admin_make_user
            } else {
                composer.startReplaceableGroup(997077739)
                R.string.admin_make_admin
            }
            val label = androidx.compose.ui.res.stringResource(labelRes)
            // Closes whichever of the two keyed groups the branch above opened.
            composer.endReplaceableGroup()
            androidx.compose.material3.Text(
                text = label
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
