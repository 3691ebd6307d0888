/*
 * Maps a list index to the content type of the item there.
 */
package space.mydev.personalchat

private class ItemContentTypeLookup(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
