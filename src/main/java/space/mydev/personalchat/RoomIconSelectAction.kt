package space.mydev.personalchat

internal class RoomIconSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: RoomIconOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.key)
    }
}
