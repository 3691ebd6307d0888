package space.mydev.personalchat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import space.mydev.personalchat.auth.AuthRepository
import space.mydev.personalchat.network.AdminUserCreateRequest
import space.mydev.personalchat.network.ApiService
import space.mydev.personalchat.network.LoginRequest
import space.mydev.personalchat.stubserver.ChatServer
import space.mydev.personalchat.stubserver.ChatServerSettings

/**
 * The server is seeded with these. Tests sign in and register with them after every reset.
 */
const val ADMIN = "admin"
const val ADMIN_PASSWORD = "admin-pass"
const val INVITE = "WELCOME1"

/**
 * One chat server replacement for the whole run; the app's ApiClient reads its address from the
 * pc.base_url setting, which is set before the app first touches the network.
 */
object TestServer {
    /**
     * Created on first use. The property is set right after start, before any test launches the
     * app.
     */
    val server: ChatServer by lazy {
        ChatServer(ChatServerSettings(ADMIN, ADMIN_PASSWORD, INVITE)).also {
            it.start()
            System.setProperty("pc.base_url", it.baseUrl)
        }
    }

    /** Back to the seeded server, with the app's saved session dropped. */
    fun fresh(): ChatServer = server.also {
        // A previous test may have left the server marked down.
        it.down = false
        it.reset()
    }
}

/** Another client of the server, with its own cookies, through the app's ApiService. */
class Peer(login: String, password: String) {
    private val cookies = mutableListOf<Cookie>()
    val api: ApiService = Retrofit.Builder()
        .baseUrl(TestServer.server.baseUrl)
        .client(OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // OkHttp may call the jar from several threads at once.
                synchronized(this@Peer.cookies) {
                    // Cookies are replaced by name, so a rotated session cookie replaces the old
                    // one instead of both being sent.
                    this@Peer.cookies.removeAll { old -> cookies.any { it.name == old.name } }
                    this@Peer.cookies += cookies
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(this@Peer.cookies) { cookies.toList() }
        }).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
    private var csrf = ""

    init {
        onApp {
            // Login needs the token of the anonymous session. It is fetched again afterwards
            // because sign-in issues a new one.
            csrf = api.me().csrfToken.orEmpty()
            check(api.login(csrf, LoginRequest(login, password)).ok) { "login of $login failed" }
            csrf = api.me().csrfToken.orEmpty()
        }
    }

    /** Runs one call with the current CSRF token. */
    fun <T> call(block: suspend ApiService.(csrf: String) -> T): T = onApp { api.block(csrf) }
}

/**
 * Runs suspending network code from the test (main) thread. Retrofit hands its results to the main
 * looper on Android, so the call runs on another thread while the main looper is idled.
 */
fun <T> onApp(block: suspend () -> T): T {
    val result = AtomicReference<Result<T>?>()
    // Failures are kept in the Result and rethrown on the calling thread at the return below.
    thread { result.set(runCatching { runBlocking { block() } }) }
    // The main looper must be idled while waiting, or the result delivered to it never arrives and
    // the wait times out.
    awaitApp(what = "network call") { result.get() != null }
    return result.get()!!.getOrThrow()
}

fun createUser(login: String, password: String = "secret1", isAdmin: Boolean = false): Peer {
    Peer(ADMIN, ADMIN_PASSWORD).call { adminUserCreate(it, AdminUserCreateRequest(login, password, if (isAdmin) 1 else 0)) }
    // Signing in as the new user checks that the create worked.
    return Peer(login, password)
}

/** Signs the app itself in (its cookie jar keeps the session), as a sign-in on the form would. */
fun signInApp(login: String, password: String) {
    val state = onApp { AuthRepository().login(login, password) }
    check(state.authenticated) { state.message }
}

fun launchApp(configure: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
    ActivityScenario.launch(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(configure)
    )

/**
 * Waits for the app: idles the main looper (advancing its clock, so coroutine delays run) and gives
 * the network threads time, until the condition holds.
 */
fun awaitApp(timeoutMs: Long = 15_000, what: String = "condition", stepMs: Long = 50, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first lets work already queued count before the condition is checked.
        ShadowLooper.idleMainLooper()
        if (condition()) return
        // The timeout is checked after the condition, so a condition met at the last step still
        // passes.
        check(System.currentTimeMillis() < end) { "$what not met in time" }
        Thread.sleep(20)
        // Real sleep lets network threads run; the looper clock then moves stepMs ahead. With the
        // defaults that is up to 15_000 ms of real time, 50 ms of clock per step.
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
    }
}

fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) =
    awaitApp(timeoutMs, what) {
        // Compose must settle before each check.
        waitForIdle()
        condition()
    }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs, "text '$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Writes what the app shows to target/screenshots/NAME.png (needs GraphicsMode NATIVE): the
 * activity, dimmed under any open dialog windows, which are drawn over it.
 */
fun ActivityScenario<MainActivity>.screenshot(name: String) = onActivity { activity ->
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    decor.draw(canvas)
    // Dialogs are separate windows outside decorView, so all window roots are read by reflection.
    val global = Class.forName("android.view.WindowManagerGlobal")
    val roots = global.getDeclaredField("mViews").apply { isAccessible = true }
        .get(global.getMethod("getInstance").invoke(null)) as List<*>
    roots.filterIsInstance<View>().filter { it !== decor && it.isShown }.forEach { root ->
        canvas.drawColor(Color.argb(90, 0, 0, 0))
        // Each window is drawn at its position on screen.
        val at = IntArray(2).also(root::getLocationOnScreen)
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        root.draw(canvas)
        canvas.restore()
    }
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    // PNG is lossless; the quality value is ignored.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
