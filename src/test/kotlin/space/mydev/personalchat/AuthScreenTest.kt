/*
 * Tests the sign-in and registration screen end to end under Robolectric. Each test resets the
 * shared server, launches MainActivity and usually waits for "Server online", taken as the sign
 * that the form is ready, then checks both the screen and the server's state. Some tests reach
 * into the server: holding its store lock to stall answers, setting down to take it offline, or
 * reading the device tokens stored for a user.
 */
package space.mydev.personalchat

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import space.mydev.personalchat.network.ProfileNicknameRequest
import space.mydev.personalchat.stubserver.ChatServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AuthScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    /**
     * Matches on the Button role too, so a label such as "Sign in" finds the button and not
     * another node with that text.
     */
    private fun button(label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Scrolls each field into view first, as the form can be taller than the screen.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNodeWithText(label).performScrollTo()

    private fun awaitForm() = rule.waitForText("Server online")

    private fun signInOnForm(login: String, password: String) {
        field("Username").performTextInput(login)
        field("Password").performTextInput(password)
        button("Sign in").performClick()
    }

    @Test
    fun launchScreenShowsWhileSessionIsChecked() {
        createUser("bob")
        // A saved session makes the app check it on launch instead of showing the form at once.
        signInApp("bob", "secret1")
        // The server answers nothing while its store is held, so the session check stays pending.
        val store = ChatServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.server)
        val release = CountDownLatch(1)
        val held = CountDownLatch(1)
        thread { synchronized(store) { held.countDown(); release.await() } }
        // Waiting until the lock is taken keeps the session check from finishing before the server
        // is stalled.
        held.await()
        // The spinner never settles: with the clock running, waiting for idle would wait out the check.
        rule.mainClock.autoAdvance = false
        try {
            val app = launchApp()
            // With the clock stopped this returns without playing the spinner's endless animation.
            rule.waitForIdle()
            // An indeterminate progress bar is the spinner; the app title shows, the form does
            // not.
            assertTrue(rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty())
            assertTrue(rule.hasText("Personal Chat"))
            assertFalse(rule.hasText("Username"))
            app.screenshot("auth-launch")
        } finally {
            rule.mainClock.autoAdvance = true
            release.countDown()
        }
        rule.waitFor(what = "lobby") {
            // This assertion runs on every poll, so a form shown even briefly between release and
            // lobby fails the test.
            assertFalse("sign-in form flashed", rule.hasText("Username"))
            rule.hasText("Log out")
        }
    }

    @Test
    fun signInOpensLobbyWithDisplayName() {
        // bob sets his own nickname, so the greeting must use the display name, not the login.
        createUser("bob").call { profileNickname(it, ProfileNicknameRequest("Bobby")) }
        val app = launchApp()
        awaitForm()
        signInOnForm("bob", "secret1")
        rule.waitForText("Hello, Bobby")
        app.screenshot("auth-signed-in")
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsServerErrorAndKeepsForm() {
        createUser("bob")
        val app = launchApp()
        awaitForm()
        signInOnForm("bob", "wrong")
        rule.waitForText("Invalid username or password")
        // The login typed before the failed sign-in stays in its field.
        field("Username").assert(hasText("bob"))
        app.screenshot("auth-wrong-password")

        field("Password").performTextClearance()
        button("Sign in").performClick()
        rule.waitForText("Username and password are required")
        field("Username").assert(hasText("bob"))
        // The empty-field message replaces the earlier server error rather than showing next to
        // it.
        assertFalse(rule.hasText("Invalid username or password"))
        app.screenshot("auth-empty-password")
    }

    @Test
    fun registerWithInviteCodeUsesTheCode() {
        val app = launchApp()
        awaitForm()
        fun register(login: String, code: String) {
            // Register switches the form to registration, where the invite code field appears.
            rule.onNodeWithText("Register").performClick()
            field("Username").performTextInput(login)
            field("Password").performTextInput("secret1")
            field("Invite code").performTextInput(code)
            button("Create account").performScrollTo().performClick()
        }
        register("carol", "NOPE")
        rule.waitForText("Invalid invite code")
        app.screenshot("auth-register-unknown-code")

        // Only the code is changed; login and password stay from the rejected try.
        field("Invite code").performTextClearance()
        field("Invite code").performTextInput(INVITE)
        button("Create account").performScrollTo().performClick()
        // A successful registration leads straight to the lobby, already signed in as carol.
        rule.waitForText("Hello, carol")
        app.screenshot("auth-registered")

        button("Log out").performClick()
        awaitForm()
        // carol has used WELCOME1, so registering with it again must be refused.
        register("dave", INVITE)
        rule.waitForText("Invite code already used")
        field("Username").assert(hasText("dave"))
        app.screenshot("auth-register-used-code")
    }

    @Test
    fun serverStatusGoesOfflineWhenServerStops() {
        val app = launchApp()
        awaitForm()
        TestServer.server.down = true
        try {
            // Steps of 500 ms move the looper clock so the app's periodic server check can run; 30
            // s allows for several rounds.
            awaitApp(timeoutMs = 30_000, what = "server offline", stepMs = 500) {
                rule.waitForIdle()
                rule.hasText("Server offline")
            }
            app.screenshot("auth-server-offline")
        } finally {
            // Restored even on failure, since the server is shared by every test in the run.
            TestServer.server.down = false
        }
    }

    @Test
    fun savedSessionOpensLobbyOnNewStart() {
        createUser("bob")
        // use closes this first activity; the session stays in the stored cookies.
        launchApp().use {
            awaitForm()
            signInOnForm("bob", "secret1")
            rule.waitForText("Log out")
        }
        val app = launchApp()
        rule.waitFor(what = "lobby") {
            // Checked on every poll, so the form must never appear on the way to the lobby.
            assertFalse("sign-in form shown", rule.hasText("Username"))
            rule.hasText("Hello, bob")
        }
        app.screenshot("auth-saved-session")
    }

    @Test
    fun signOutReturnsToFormAndDeletesDeviceToken() {
        createUser("bob")
        // The token FirebaseMessaging returns to the app for this test.
        FirebaseMessaging.getInstance().deviceToken = "tok-1"
        try {
            val app = launchApp()
            awaitForm()
            signInOnForm("bob", "secret1")
            rule.waitForText("Log out")
            // Signing in stores the device token on the server for bob.
            assertEquals(setOf("tok-1"), TestServer.server.deviceTokens("bob"))

            button("Log out").performClick()
            rule.waitFor(what = "sign-in form") { rule.hasText("Username") }
            button("Sign in").assertExists()
            // After logout the server holds no token for bob.
            assertEquals(emptySet<String>(), TestServer.server.deviceTokens("bob"))
            app.screenshot("auth-signed-out")
        } finally {
            // Set back to null so later tests sign in without a device token.
            FirebaseMessaging.getInstance().deviceToken = null
        }
    }
}
