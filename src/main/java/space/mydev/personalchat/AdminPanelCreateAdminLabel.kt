/*
 * Draws the text of the admin toggle in the create-user form. The text is picked from one of two
 * string resources by the new user's admin flag, so it always offers the opposite of the current
 * choice.
 */
package space.mydev.personalchat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AdminPanelCreateAdminLabel(
    private val createIsAdmin: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope, composer: Composer, changed: Int) {
        // The whole label is skipped only when these change flags match and the composer allows
        // skipping; otherwise it is drawn again.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are sent only while a trace is running, and each start is matched by
            // the end call below.
            if (isTraceInProgress()) {
                traceEventStart(
                    1483297358,
                    changed,
                    -1,
                    "space.mydev.personalchat.AdminPanelDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1042)"
                )
            }
            // If the new user is already marked admin, the label offers making them a plain user;
            // otherwise it offers making them admin.
            val labelRes = if (createIsAdmin.value) {
                composer.startReplaceableGroup(-1795224250)
                R.string.admin_set_user
            } else {
                composer.startReplaceableGroup(-1795222809)
                R.string.admin_set_admin
            }
            val label = androidx.compose.ui.res.stringResource(labelRes)
            // Each branch opens its own replaceable group under a separate key, and this single
            // call closes whichever group was opened.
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
