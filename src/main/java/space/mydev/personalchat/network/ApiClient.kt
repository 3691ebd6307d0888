package space.mydev.personalchat.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import space.mydev.personalchat.auth.AppContextHolder

/**
 * One HTTP client for the whole app. The server address is a setting: the system property or
 * environment variable PC_BASE_URL, else the chat server on this machine. Cookies are kept in
 * PersistentCookieJar, so a session survives a restart.
 */
object ApiClient {
    val baseUrl: String by lazy {
        (System.getProperty("pc.base_url") ?: System.getenv("PC_BASE_URL") ?: "http://127.0.0.1:8080/")
            .let { if (it.endsWith("/")) it else "$it/" }
    }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(PersistentCookieJar(AppContextHolder.appContext, baseUrl))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Same cookies as the API, no read timeout: the socket stays open between events. */
    val wsClient: OkHttpClient by lazy {
        // A zero timeout means none in OkHttp. newBuilder keeps the cookie jar and connect
        // timeout.
        httpClient.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    }
}
