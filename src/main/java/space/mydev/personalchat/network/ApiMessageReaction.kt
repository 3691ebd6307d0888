/*
 * Holds one emoji reaction, nested in an ApiMessage's reactions list.
 */
package space.mydev.personalchat.network

import com.google.gson.annotations.SerializedName

/**
 * count and mine are Int and default to 0.
 */
data class ApiMessageReaction(
    @SerializedName("emoji")
    val emoji: String,
    @SerializedName("count")
    val count: Int = 0,
    @SerializedName("mine")
    val mine: Int = 0
)
