/*
 * Body for device-token upsert and delete. platform and appVersion fall back to fixed defaults
 * when not given.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

data class DeviceTokenRequest(
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("app_version") val appVersion: String = "0.1.0"
)
