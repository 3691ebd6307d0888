package space.mydev.personalchat

// Default content type for lazy items: always null
object RoomIconDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
