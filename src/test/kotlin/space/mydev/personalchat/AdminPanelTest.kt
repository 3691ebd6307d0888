/*
 * Drives the admin panel end to end under Robolectric against the shared test server. Each test
 * resets the server, signs the app in as the admin, opens the panel from the lobby and acts
 * through its dialog. Row helpers look for nodes under a test tag such as admin_user_<name> or
 * admin_invite_<code>, so a check or click hits one row only. What the screen shows is then
 * checked on the server through separate Peer sessions, for example whether a login still works or
 * which is_admin value it reports.
 */
package space.mydev.personalchat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.mydev.personalchat.network.RegisterRequest

/** The panel is a Dialog with text fields: wider than w320dp, Robolectric never gets idle
 * (robolectric/robolectric#8460), as in LobbyTest. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class AdminPanelTest {
    /**
     * The rule starts empty because each test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Puts the server back to its seed (admin user and invite WELCOME1) with down cleared, so
        // users made by one test do not reach the next.
        TestServer.fresh()
    }

    /**
     * Matches nodes that satisfy matcher and sit inside the node tagged tag, so "Edit" or "Delete"
     * in one user's row is not confused with the same label elsewhere.
     */
    private fun inRow(tag: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag(tag)))

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Clicks [text] in the panel, scrolled into view first. */
    private fun panelClick(text: String) =
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performScrollTo().performClick()

    /**
     * Polls until at least one node with this exact text is inside the tagged row; fails with
     * "<tag> shows '<text>'" after awaitApp's 15 s default.
     */
    private fun waitRow(tag: String, text: String) =
        rule.waitFor(what = "$tag shows '$text'") {
            rule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag(tag))).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * Peer's init fails its check when the server rejects the login, so runCatching turns a
     * refused login, or any other failure, into false.
     */
    private fun canSignIn(login: String, password: String) = runCatching { Peer(login, password) }.isSuccess

    private fun openPanel(): ActivityScenario<MainActivity> {
        // The session lands in the app's cookie jar before launch, so the app opens on the lobby
        // instead of the sign-in form.
        signInApp(ADMIN, ADMIN_PASSWORD)
        return launchApp().also {
            rule.waitForText("Admin")
            // The Admin button may lie below the first screen, so it is scrolled into view before
            // the click.
            rule.onNodeWithText("Admin").performScrollTo().performClick()
            rule.waitForText("Admin panel")
        }
    }

    @Test
    fun adminOpensPanelWithUsersAndInvitesAndNonAdminHasNoAdminButton() {
        // bob gets the default password secret1, which the sign-in in the second half of this test
        // relies on.
        createUser("bob")
        openPanel().use { app ->
            waitRow("admin_user_bob", "user")
            waitRow("admin_user_admin", "admin")
            app.screenshot("admin-users")
            panelClick("Invites")
            // The seeded invite WELCOME1 is unused in a fresh server, so its row must read active.
            waitRow("admin_invite_$INVITE", "Status: active")
            app.screenshot("admin-invites")
        }
        signInApp("bob", "secret1")
        launchApp().use { app ->
            rule.waitForText("General")
            // Scrolling to Log out brings the lower end of the lobby on screen, so the following
            // check covers the whole list and not just what fits at first.
            rule.onNodeWithText("Log out").performScrollTo()
            // hasText matches whole texts by default, so only a node reading exactly "Admin" fails
            // this.
            assertFalse(rule.hasText("Admin"))
            app.screenshot("admin-no-button-for-user")
        }
    }

    @Test
    fun createUserAsUserOrAdminThenSignsInAndTakenNameShowsServerError() {
        openPanel().use { app ->
            rule.onNodeWithText("Username").performTextInput("carol")
            rule.onNodeWithText("Password").performTextInput("carol-pw")
            panelClick("Create")
            waitRow("admin_user_carol", "user")

            rule.onNodeWithText("Username").performTextInput("dave")
            rule.onNodeWithText("Password").performTextInput("dave-pw")
            // Set admin switches the role for the user about to be created; the form shows Role:
            // admin until Create is pressed.
            panelClick("Set admin")
            rule.waitForText("Role: admin")
            panelClick("Create")
            waitRow("admin_user_dave", "admin")
            // After a create the form's role is back to user, so the next user is not made an
            // admin by accident.
            assertTrue(rule.hasText("Role: user"))

            // A second carol must be rejected with the server's message, and its password "other"
            // must not be applied, as the check below confirms.
            rule.onNodeWithText("Username").performTextInput("carol")
            rule.onNodeWithText("Password").performTextInput("other")
            panelClick("Create")
            rule.waitForText("Username already taken")
            app.screenshot("admin-user-created-and-taken")
        }
        // me() reports is_admin as an Int, 0 for a user and 1 for an admin.
        assertEquals(0, Peer("carol", "carol-pw").call { me() }.user?.isAdmin)
        assertEquals(1, Peer("dave", "dave-pw").call { me() }.user?.isAdmin)
        assertFalse(canSignIn("carol", "other"))
    }

    @Test
    fun editUserRenamesAndSetsRoleAndChangesPasswordOnlyWhenTyped() {
        createUser("erin", "old-pw")
        openPanel().use { app ->
            waitRow("admin_user_erin", "user")
            inRow("admin_user_erin", hasText("Edit")).performScrollTo().performClick()
            rule.waitForText("Edit user")
            // hasSetTextAction picks the editable field holding "erin", not a label with the same
            // text, and replaces its content with erin2.
            inRow("admin_edit_user_dialog", hasSetTextAction() and hasText("erin")).performTextReplacement("erin2")
            click("Make admin")
            rule.waitForText("Role: admin")
            app.screenshot("admin-edit-dialog")
            click("Save")
            // Row tags follow the username, so after the rename the row is found as
            // admin_user_erin2.
            waitRow("admin_user_erin2", "admin")
            assertFalse(rule.hasText("Edit user"))
            // The password field was left empty on this save, so old-pw still signs in under the
            // new name.
            assertEquals(1, Peer("erin2", "old-pw").call { me() }.user?.isAdmin)

            inRow("admin_user_erin2", hasText("Edit")).performScrollTo().performClick()
            // This time a password is typed and the role lowered, so both changes are checked in
            // one save.
            rule.onNodeWithText("New password (optional)").performTextInput("new-pw")
            click("Make user")
            click("Save")
            waitRow("admin_user_erin2", "user")
            app.screenshot("admin-user-edited")
        }
        assertTrue(canSignIn("erin2", "new-pw"))
        // The old password fails under the new name and the old name no longer exists.
        assertFalse(canSignIn("erin2", "old-pw") || canSignIn("erin", "old-pw"))
    }

    @Test
    fun deleteUserOnlyAfterConfirmation() {
        createUser("frank")
        openPanel().use { app ->
            waitRow("admin_user_frank", "user")
            inRow("admin_user_frank", hasText("Delete")).performScrollTo().performClick()
            rule.waitForText("Delete frank? This cannot be undone.")
            app.screenshot("admin-delete-confirm")
            click("Cancel")
            // Waits for the confirmation title to go; frank must still be able to sign in after
            // Cancel.
            rule.waitFor(what = "confirmation closed") { !rule.hasText("Delete user") }
            assertTrue(canSignIn("frank", "secret1"))

            inRow("admin_user_frank", hasText("Delete")).performScrollTo().performClick()
            // The dialog's own Delete button is taken through the dialog's tag, since the row's
            // button carries the same label.
            inRow("admin_delete_user_dialog", hasText("Delete")).performClick()
            // Success means the row's tag is gone from the tree altogether.
            rule.waitFor(what = "frank gone") {
                rule.onAllNodes(hasTestTag("admin_user_frank")).fetchSemanticsNodes().isEmpty()
            }
            app.screenshot("admin-user-deleted")
        }
        assertFalse(canSignIn("frank", "secret1"))
    }

    @Test
    fun inviteCustomOrGeneratedIsActiveThenUsedOrRevoked() {
        // A separate admin session reads the invite list straight from the server.
        val admin = Peer(ADMIN, ADMIN_PASSWORD)
        openPanel().use { app ->
            panelClick("Invites")
            rule.onNodeWithText("Custom code (optional)").performTextInput("PARTY1")
            panelClick("Create invite")
            waitRow("admin_invite_PARTY1", "Status: active")
            panelClick("Create invite")
            // Three invites are expected: the seeded WELCOME1, PARTY1 and the one the server made
            // up for the second create.
            rule.waitFor(what = "generated invite") { admin.call { adminInvites() }.invites.size == 3 }
            // single fails unless exactly one code is neither WELCOME1 nor PARTY1, which is how
            // the generated code is found.
            val made = admin.call { adminInvites() }.invites.map { it.code }.single { it != INVITE && it != "PARTY1" }
            assertTrue(made.isNotBlank())
            waitRow("admin_invite_$made", "Status: active")

            assertTrue(admin.call { register(it, RegisterRequest("gina", "gina-pw", "PARTY1")) }.ok)
            // The panel shows the use of PARTY1 only after Refresh reloads the list.
            panelClick("Refresh")
            waitRow("admin_invite_PARTY1", "Status: used")
            inRow("admin_invite_$made", hasText("Revoke")).performScrollTo().performClick()
            waitRow("admin_invite_$made", "Status: revoked")
            // One Revoke button is left, the one of WELCOME1, which is still active; used and
            // revoked invites show none.
            assertTrue(rule.onAllNodes(hasText("Revoke")).fetchSemanticsNodes().size == 1)
            app.screenshot("admin-invites-states")
        }
    }
}
