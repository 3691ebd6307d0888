/*
 * Tests the lobby screen end to end: the room cards (icon, online count, private unread count,
 * refresh), the dark theme, entering a room and coming back, creating rooms, admin rename, block,
 * unblock and delete, which users see room actions, nicknames, and opening a room from a
 * notification extra. Each test resets the server and creates bob, sets up data through Peer
 * calls, then signs the app in and launches it. Several tests also read the server back through a
 * Peer to confirm what the UI sent.
 */
package space.mydev.personalchat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import space.mydev.personalchat.network.ApiRoom
import space.mydev.personalchat.network.ProfileNicknameRequest
import space.mydev.personalchat.network.RoomCreateRequest
import space.mydev.personalchat.network.RoomLeaveRequest
import space.mydev.personalchat.network.SendMessageRequest

/** Tests that type into a dialog's text field run at w320dp: wider, Robolectric never gets idle
 * with a text field in a Dialog window (robolectric/robolectric#8460). */
private const val NARROW = "w320dp-h891dp-xxhdpi"

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LobbyTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var bob: Peer

    @Before
    fun setUp() {
        TestServer.fresh()
        bob = createUser("bob")
    }

    /**
     * Creates a room as this peer; !! fails the test if the server rejects it.
     */
    private fun Peer.createRoom(name: String, icon: String = "chat"): ApiRoom =
        call { createRoom(it, RoomCreateRequest(name, roomIcon = icon)) }.room!!

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** The "Edit" button on the card of the room named [room]. */
    private fun openActions(room: String) {
        rule.onNode(hasText("Edit") and hasAnyAncestor(hasText(room))).performClick()
        rule.waitForText("Delete room")
    }

    /**
     * Dana has a nickname, and bob creates a Games room and sends dana a private message. The
     * lobby must greet her by nickname and show the card's icon, online count and unread count of
     * 1. After a second private message and a Refresh, the count must read 2.
     */
    @Test
    fun roomListShowsIconNameOnlineAndUnreadPrivateCountAndRefreshes() {
        val dana = createUser("dana")
        dana.call { profileNickname(it, ProfileNicknameRequest("Dana D")) }
        val games = bob.createRoom("Games", icon = "games")
        bob.call { sendMessage(it, SendMessageRequest(games.id, "psst", recipientUsername = "dana")) }
        signInApp("dana", "secret1")
        launchApp().use { app ->
            rule.waitForText("Hello, Dana D")
            // The server moves a room's creator into it, so bob is the one online in Games.
            listOf("Games", "🎮", "1 online", "1").forEach { rule.waitForText(it) }
            bob.call { sendMessage(it, SendMessageRequest(games.id, "again", recipientUsername = "dana")) }
            click("Refresh")
            rule.waitForText("2", timeoutMs = 3_000)
            // This whole-text check ignores "1 online", so it fails only if the old unread count
            // is still shown.
            assertFalse(rule.hasText("1"))
            app.screenshot("lobby-list")
        }
    }

    @Test
    @Config(qualifiers = "+night")
    fun darkModeDrawsTheLobbyOnTheDarkBackground() {
        signInApp(ADMIN, ADMIN_PASSWORD)
        launchApp().use { app ->
            rule.waitForText("Refresh")
            app.screenshot("lobby-dark")
            app.onActivity { activity ->
                val decor = activity.window.decorView
                // Draws the whole window into a bitmap and reads the pixel 4px from the
                // bottom-right corner. Luminance under 0.2 counts as a dark background.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                assertTrue(Color.luminance(bitmap.getPixel(decor.width - 4, decor.height - 4)) < 0.2f)
            }
        }
    }

    @Test
    fun tappingRoomCardEntersRoomAndLobbyButtonComesBack() {
        signInApp(ADMIN, ADMIN_PASSWORD)
        launchApp().use { app ->
            rule.waitForText("General")
            click("General")
            rule.waitForText("Lobby")
            // The lobby's "Chats" title is gone once inside a room.
            assertFalse(rule.hasText("Chats"))
            app.screenshot("lobby-entered-room")
            click("Lobby")
            rule.waitForText("Chats")
            assertTrue(rule.hasText("Hello, admin"))
            app.screenshot("lobby-back")
        }
    }

    /**
     * A Create with no name returns the server's "Room name is required" error. A full form then
     * creates a private room with its own key and icon, and the server must have stored them.
     */
    @Test
    @Config(qualifiers = NARROW)
    fun createRoomOpensItAndEmptyNameShowsServerError() {
        signInApp("bob", "secret1")
        launchApp().use { app ->
            rule.waitForText("Chats")
            click("New room")
            click("Create")
            rule.waitForText("Room name is required")
            app.screenshot("lobby-create-error")

            click("New room")
            rule.onNodeWithText("Room name").performTextInput("Music club")
            rule.onNodeWithText("Room key (optional)").performTextInput("music-club")
            click("🎵")
            // Marks the room private, so the server stores it with isPublic 0.
            click("Private room")
            app.screenshot("lobby-create-form")
            click("Create")
            rule.waitForText("Lobby")
            assertTrue(rule.hasText("Music club"))
            app.screenshot("lobby-created-room")
        }
        // Bob sees his private room because he owns it.
        val room = bob.call { rooms() }.rooms.single { it.roomName == "Music club" }
        // The icon button 🎵 is stored as "music", and isPublic comes back as the number 0, so it
        // is turned into a string for the comparison.
        assertEquals(listOf("music-club", "music", "0"), listOf(room.roomKey, room.roomIcon, "${room.isPublic}"))
    }

    /**
     * Admin renames bob's room and changes its icon, blocks it, unblocks it and deletes it. Each
     * step shows a notice, and the actions sheet offers Block or Unblock according to the room's
     * state.
     */
    @Test
    @Config(qualifiers = NARROW)
    fun adminRenamesWithIconBlocksUnblocksAndDeletesRoom() {
        bob.createRoom("Team room")
        signInApp(ADMIN, ADMIN_PASSWORD)
        launchApp().use { app ->
            rule.waitForText("Team room")
            openActions("Team room")
            click("Rename room")
            // The rename dialog's only editable field takes the new name, replacing the old text.
            rule.onNode(hasSetTextAction()).performTextReplacement("Band room")
            click("💼")
            click("Save")
            rule.waitForText("Room updated")
            assertTrue(rule.hasText("Band room") && rule.hasText("💼"))

            openActions("Band room")
            click("Block room")
            rule.waitForText("Room blocked")
            openActions("Band room")
            // A blocked room's sheet offers Unblock room instead.
            assertFalse(rule.hasText("Block room"))
            app.screenshot("lobby-room-actions-blocked")
            click("Unblock room")
            rule.waitForText("Room unblocked")
            openActions("Band room")
            assertTrue(rule.hasText("Block room"))
            click("Delete room")
            rule.waitForText("Room deleted")
            rule.waitFor(what = "card gone") { !rule.hasText("Band room") }
            app.screenshot("lobby-room-deleted")
        }
    }

    /**
     * Bob sees admin's room and his own, but only his own card has an Edit button, and its sheet
     * has no block actions since bob is not an admin.
     */
    @Test
    fun roomActionsOnlyOnManageableRoomsAndBlockOnlyForAdmins() {
        Peer(ADMIN, ADMIN_PASSWORD).createRoom("Admin hall")
        // Creating the room put bob in it; leaving takes him out again while he stays its owner.
        bob.createRoom("Bob den").also { den -> bob.call { leaveRoom(it, RoomLeaveRequest(den.id)) } }
        signInApp("bob", "secret1")
        launchApp().use { app ->
            rule.waitForText("Admin hall")
            rule.waitForText("Bob den")
            assertEquals(1, rule.onAllNodesWithText("Edit").fetchSemanticsNodes().size)
            openActions("Bob den")
            assertTrue(rule.hasText("Rename room"))
            assertFalse(rule.hasText("Block room") || rule.hasText("Unblock room"))
            app.screenshot("lobby-actions-non-admin")
        }
    }

    /**
     * Sets a nickname and checks it in the greeting and on the server, then Reset brings back the
     * login name and shows a notice.
     */
    @Test
    @Config(qualifiers = NARROW)
    fun nicknameSetShowsInGreetingAndResetRestoresLoginName() {
        signInApp(ADMIN, ADMIN_PASSWORD)
        launchApp().use { app ->
            rule.waitForText("Hello, admin")
            click("Nickname")
            rule.onNode(hasSetTextAction()).performTextInput("Boss")
            click("Save")
            rule.waitForText("Hello, Boss")
            app.screenshot("lobby-nickname-set")
            // A new admin session on the server must report the nickname as the display name.
            assertEquals("Boss", Peer(ADMIN, ADMIN_PASSWORD).call { me() }.user?.displayName)
            click("Nickname")
            click("Reset")
            rule.waitForText("Hello, admin")
            rule.waitForText("Nickname reset")
            app.screenshot("lobby-nickname-reset")
        }
    }

    /**
     * A launch whose pc_open_room_id names no room stays in the lobby with a notice. A launch
     * naming bob's public room opens it directly.
     */
    @Test
    fun notificationExtraOpensRoomAndUnknownIdShowsNotice() {
        val pushed = bob.createRoom("Pushed")
        signInApp(ADMIN, ADMIN_PASSWORD)
        launchApp { putExtra("pc_open_room_id", 9_999L) }.use { app ->
            rule.waitForText("Room from notification is unavailable")
            assertTrue(rule.hasText("Chats"))
            app.screenshot("lobby-push-unknown")
        }
        launchApp { putExtra("pc_open_room_id", pushed.id) }.use { app ->
            rule.waitForText("Lobby")
            assertTrue(rule.hasText("Pushed"))
            app.screenshot("lobby-push-opened")
        }
    }
}
