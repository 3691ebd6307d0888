/*
 * Runs one manual session instead of a checking test: it starts its own ChatServer rather than
 * TestServer's, points the app at it, launches MainActivity, signs in through the form if asked,
 * then prints every text on screen and saves a screenshot before stopping the server. The order
 * matters: the address must be set before the app touches the network, and the form may or may not
 * appear, depending on a saved session.
 */
package space.mydev.personalchat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.mydev.personalchat.stubserver.ChatServer
import space.mydev.personalchat.stubserver.ChatServerSettings

/**
 * Starts the app the way README says, outside the normal test run: the chat server replacement on
 * 127.0.0.1:8080 (PC_PORT), then MainActivity under Robolectric. Prints the texts on screen and
 * writes target/screenshots/app.png. With -Dpc.login=USER:PASSWORD it signs in through the form
 * first.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Settings are built from an empty argument list; the admin login, password and invite
        // printed below come from them.
        val settings = ChatServerSettings.fromEnv(emptyArray())
        val server = ChatServer(settings)
        // The port comes from PC_PORT when it parses as an Int, else 8080; PC_PORT=abc also gives
        // 8080.
        server.start(System.getenv("PC_PORT")?.toIntOrNull() ?: 8080)
        // Has to come before launchApp: ApiClient reads pc.base_url lazily, only once per process.
        System.setProperty("pc.base_url", server.baseUrl)
        println("Chat server replacement at ${server.baseUrl}: admin ${settings.adminUsername} / ${settings.adminPassword}, invite ${settings.inviteCode}")
        val app = launchApp()
        // "Server online" marks the sign-in form, "Log out" the lobby when a saved session already
        // exists.
        rule.waitFor(what = "the sign-in form or the lobby") {
            rule.hasText("Server online") || rule.hasText("Log out")
        }
        // limit = 2 keeps a password with colons whole: "bob:a:b" gives login bob and password
        // a:b.
        System.getProperty("pc.login")?.split(":", limit = 2)?.let { (login, password) ->
            rule.onAllNodesWithText("Username")[0].performTextInput(login)
            rule.onAllNodesWithText("Password")[0].performTextInput(password)
            // The role filter picks the button labelled Sign in, not another node with the same
            // text.
            rule.onNode(hasText("Sign in") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
            rule.waitForText("Log out")
        }
        rule.waitForIdle()
        println("Screen shows:")
        // Walks each root depth first, printing plain texts and, marked [field], the contents of
        // text fields.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] " + it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        app.screenshot("app")
        println("Screenshot: target/screenshots/app.png")
        // The server is only shut down when every step above has passed.
        server.shutdown()
    }
}
