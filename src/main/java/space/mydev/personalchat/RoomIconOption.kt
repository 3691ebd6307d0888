package space.mydev.personalchat

/**
 * Private to this file; data class equality compares both key and emoji.
 */
internal data class RoomIconOption(val key: String, val emoji: String)
