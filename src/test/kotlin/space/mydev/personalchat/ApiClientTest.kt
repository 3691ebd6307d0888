/*
 * Checks the app's network layer against the shared test server: a call sent with an outdated CSRF
 * token still succeeds, and the session cookie is stored so that a client built from scratch finds
 * it. Both tests sign in through the app's own client, then act either through the app's
 * repositories or through newApi, which has a new PersistentCookieJar over the same base URL.
 */
package space.mydev.personalchat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import space.mydev.personalchat.auth.AuthRepository
import space.mydev.personalchat.chat.ChatRepository
import space.mydev.personalchat.network.ApiService
import space.mydev.personalchat.network.PersistentCookieJar

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @Before
    fun setUp() {
        TestServer.fresh()
    }

    @Test
    fun staleCsrfTokenIsRefreshedAndTheCallRetriedOnce() {
        signInApp(ADMIN, ADMIN_PASSWORD)
        val repo = ChatRepository()
        // bootstrap gives repo the CSRF token of the session that exists at this point.
        onApp { repo.bootstrap() }
        // A new sign-in rotates the session and its token: the repository's token is now stale.
        signInApp(ADMIN, ADMIN_PASSWORD)
        // createRoom has to go through even though repo still holds the old token.
        val room = onApp { repo.createRoom("Retry room") }
        assertEquals("Retry room", room.roomName)
        // A count of exactly 1 shows the call was repeated once and did not make the room twice.
        assertEquals(1, onApp { repo.refreshRooms() }.count { it.roomName == "Retry room" })
    }

    @Test
    fun sessionCookieOutlivesTheClient() {
        signInApp(ADMIN, ADMIN_PASSWORD)
        // A new jar can only send the session cookie if sign-in wrote it to storage.
        assertTrue(onApp { newApi().me() }.authenticated)
        onApp { AuthRepository().logout() }
        // After logout through the app's client, a fresh client over the stored cookies is no
        // longer signed in.
        assertFalse(onApp { newApi().me() }.authenticated)
    }

    /** A client built from scratch, as after an app restart, over the saved cookies. */
    private fun newApi(): ApiService {
        // The same base URL that the app's ApiClient uses, so the jar finds the cookies saved for
        // that server.
        val baseUrl = TestServer.server.baseUrl
        val jar = PersistentCookieJar(ApplicationProvider.getApplicationContext(), baseUrl)
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().cookieJar(jar).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
