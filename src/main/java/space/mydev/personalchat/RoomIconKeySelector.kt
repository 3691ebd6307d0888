package space.mydev.personalchat

internal object RoomIconKeySelector : (RoomIconOption) -> Any {
    override fun invoke(option: RoomIconOption): Any = option.key
}
