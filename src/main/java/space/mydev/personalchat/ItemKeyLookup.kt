/*
 * Maps a list index to the key computed for that item.
 */
package space.mydev.personalchat

private class ItemKeyLookup(
    private val items: List<Any>,
    private val key: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
