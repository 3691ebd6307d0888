/*
 * Handles session authentication against a server API that needs a CSRF token on state-changing
 * calls, and keeps this device's push token registered with that server. The token is cached in
 * csrfToken and fetched from the session endpoint only when blank. Login, registration and
 * device-token calls retry once with a fresh token when the server answers HTTP 419. After a
 * successful login or registration the cached token is replaced and the push token is uploaded.
 * Logout unregisters the device token, ends the session, ignores failures of either, and clears
 * the cache.
 */
package space.mydev.personalchat.auth

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import retrofit2.HttpException

import space.mydev.personalchat.network.ApiClient
import space.mydev.personalchat.network.DeviceTokenRequest
import space.mydev.personalchat.network.LoginRequest
import space.mydev.personalchat.network.RegisterRequest
import space.mydev.personalchat.push.PushTokenStore

class AuthRepository {
  private val api = ApiClient.api
  /**
   * Blank means no token is cached, so ensureCsrf fetches one before the next call.
   */
  private var csrfToken: String = ""

  suspend fun bootstrapSession(): AuthUiState {
    val me = api.me()
    csrfToken = me.csrfToken.orEmpty()
    val user = me.user
    if (me.authenticated && user != null) {
      // A null or blank display name falls back to the username.
      return AuthUiState(
        authenticated = true,
        username = user.displayName?.ifBlank { null } ?: user.username,
        message = "",
        error = false
      )
    }
    return AuthUiState(authenticated = false)
  }

  suspend fun login(username: String, password: String): AuthUiState {
    val response = withCsrfRetry {
      ensureCsrf()
      api.login(csrfToken, LoginRequest(username.trim(), password))
    }
    val user = response.user
    if (!response.ok || user == null) {
      return AuthUiState(message = response.error ?: "Login failed", error = true)
    }
    // Login changes the session, so the token fetched before it is replaced before the push-token
    // upload.
    refreshCsrf()
    registerPushTokenIfPresent()

    return AuthUiState(
      authenticated = true,
      username = user.displayName?.ifBlank { null } ?: user.username
    )
  }

  suspend fun register(username: String, password: String, inviteCode: String): AuthUiState {
    val response = withCsrfRetry {
      ensureCsrf()
      api.register(
        csrfToken,
        RegisterRequest(
          username = username.trim(),
          password = password,
          inviteCode = inviteCode.trim()
        )
      )
    }
    val user = response.user
    if (!response.ok || user == null) {
      return AuthUiState(message = response.error ?: "Registration failed", error = true)
    }
    refreshCsrf()
    registerPushTokenIfPresent()

    return AuthUiState(
      authenticated = true,
      username = user.displayName?.ifBlank { null } ?: user.username
    )
  }

  suspend fun logout(): AuthUiState {
    ensureCsrf()
    val localToken = PushTokenStore.get(AppContextHolder.appContext).orEmpty()
    // With no stored token there is no device registration to remove.
    if (localToken.isNotBlank()) {
      runCatching {
        withCsrfRetry {
          ensureCsrf()
          api.deleteDeviceToken(csrfToken, DeviceTokenRequest(deviceToken = localToken))
        }
      }
    }
    // The local session is cleared even when the server call fails.
    runCatching {
      withCsrfRetry {
        ensureCsrf()
        api.logout(csrfToken)
      }
    }
    csrfToken = ""
    return AuthUiState(authenticated = false)
  }

  suspend fun registerPushTokenIfPresent() {
    val localToken = PushTokenStore.get(AppContextHolder.appContext).orEmpty()
    val firebaseToken = fetchFirebaseToken().trim()
    // A fresh Firebase token wins. The stored token is only a fallback when Firebase yields
    // nothing.
    val token = when {
      firebaseToken.isNotBlank() -> firebaseToken
      localToken.isNotBlank() -> localToken
      else -> ""
    }
    if (token.isBlank()) return
    // Writes to the store only when the chosen token differs from the stored one.
    if (token != localToken) {
      PushTokenStore.set(AppContextHolder.appContext, token)
    }

    ensureCsrf()
    // Upload failures are swallowed, so login and registration still succeed.
    runCatching {
      withCsrfRetry {
        ensureCsrf()
        api.upsertDeviceToken(csrfToken, DeviceTokenRequest(deviceToken = token))
      }
    }
  }

  /**
   * Any exception, such as a network failure, yields false.
   */
  suspend fun pingServer(): Boolean = runCatching { api.me().ok }.getOrDefault(false)

  private suspend fun ensureCsrf() {
    if (csrfToken.isBlank()) {
      refreshCsrf()
    }
  }

  private suspend fun refreshCsrf() {
    csrfToken = api.me().csrfToken.orEmpty()
  }

  // On HTTP 419 the CSRF token is refreshed and the call is retried once.
  private suspend fun <T> withCsrfRetry(block: suspend () -> T): T {
    return try {
      block()
    } catch (e: HttpException) {
      // A second 419 from the retried block is not caught and propagates.
      if (e.code() != 419) throw e
      refreshCsrf()
      block()
    }
  }

  private suspend fun fetchFirebaseToken(): String =
    suspendCancellableCoroutine { cont ->
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (cont.isCompleted) return@addOnCompleteListener
        // A failed task resumes with an empty string, which callers treat as no token.
        if (task.isSuccessful) {
          cont.resume(task.result.orEmpty())
        } else {
          cont.resume("")
        }
      }
    }
}
