/*
 * Private click handler whose invoke does nothing and returns Unit.
 */
package space.mydev.personalchat

private object RoomUserChipClick : () -> Unit {
    override fun invoke() = Unit
}
