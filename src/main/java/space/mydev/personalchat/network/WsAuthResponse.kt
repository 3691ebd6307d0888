package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * Realtime handshake: whether the server offers a WebSocket, its URL and the one-time token.
 */
data class WsAuthResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("ws_url") val wsUrl: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("error") val error: String? = null
)
