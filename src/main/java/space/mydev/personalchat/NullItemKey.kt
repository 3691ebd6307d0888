/*
 * Key function returning null for every item passed to it.
 */
package space.mydev.personalchat

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
