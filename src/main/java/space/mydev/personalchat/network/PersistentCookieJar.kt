/*
 * Persists an OkHttp client's cookies across restarts as a JSON array of cookie header strings in
 * private SharedPreferences. Saving merges incoming cookies by name, domain and path and drops
 * expired ones. Loading prunes expired cookies from storage and returns those matching the request
 * URL. Each read-modify-write runs under this instance's lock.
 */
package space.mydev.personalchat.network

import android.content.Context
import android.content.SharedPreferences

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONArray

internal class PersistentCookieJar(context: Context, baseUrl: String) : CookieJar {
    private val prefs: SharedPreferences = context.getSharedPreferences("pc_auth_cookies", Context.MODE_PRIVATE)
    private val prefsKey = "cookies_json"
    /**
     * Stored headers are reparsed against this URL, and Cookie.parse returns null for any whose
     * domain does not match its host, so those are skipped.
     */
    private val parseUrl = baseUrl.toHttpUrl()
    private val lock = Any()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(lock) {
            val merged = loadAllCookiesUnsafe().toMutableList()
            for (incoming in cookies) {
                // The old copy is removed even when the incoming one is already expired, so a
                // server-sent expired cookie deletes the stored one.
                merged.removeAll { cookieIdentity(it) == cookieIdentity(incoming) }
                if (!isExpiredNow(incoming.expiresAt)) {
                    merged.add(incoming)
                }
            }
            persistUnsafe(merged)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        synchronized(lock) {
            val loaded = loadAllCookiesUnsafe()
            val alive = loaded.filter { !isExpiredNow(it.expiresAt) }
            // Storage is rewritten only when pruning actually removed something.
            if (alive.size != loaded.size) {
                persistUnsafe(alive)
            }
            return alive.filter { it.matches(url) }
        }
    }

    // "Unsafe" helpers expect the caller to hold `lock`.
    private fun loadAllCookiesUnsafe(): List<Cookie> {
        val raw = prefs.getString(prefsKey, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Unparseable JSON reads as no cookies, and the next save overwrites it.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val result = ArrayList<Cookie>(array.length())
        for (index in 0 until array.length()) {
            val header = array.optString(index, "")
            if (header.isBlank()) continue
            Cookie.parse(parseUrl, header)?.let(result::add)
        }
        return result
    }

    private fun persistUnsafe(cookies: List<Cookie>) {
        val array = JSONArray()
        cookies.forEach { array.put(it.toString()) }
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so the next load sees the change.
        prefs.edit().putString(prefsKey, array.toString()).apply()
    }

    private fun cookieIdentity(cookie: Cookie): String {
        return "${cookie.name}|${cookie.domain}|${cookie.path}"
    }

    private fun isExpiredNow(expiresAt: Long): Boolean {
        return expiresAt <= System.currentTimeMillis()
    }
}
