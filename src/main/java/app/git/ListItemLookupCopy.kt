package app.git

class ListItemLookupCopy(private val transform: ((Any?) -> Any?), private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * Non-Number input fails the cast; an out-of-range index throws before transform.
     */
    override fun invoke(p1: Any?) = transform(items[(p1 as Number).toInt()])
}
