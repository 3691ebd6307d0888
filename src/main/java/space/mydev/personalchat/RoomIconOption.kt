package space.mydev.personalchat

/**
 * Data class equality compares both key and emoji.
 */
internal data class RoomIconOption(val key: String, val emoji: String)
