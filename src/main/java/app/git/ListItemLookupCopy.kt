/*
 * Reads the item at a numeric index, then applies the transform to it.
 */
package app.git

class ListItemLookupCopy(private val transform: ((Any?) -> Any?), private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(itemIndex: Any?) = transform(items[(itemIndex as Number).toInt()])
}
