package app.git

class ListItemLookup(private val transform: ((Any?) -> Any?), private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * p1 must be a Number; toInt truncates, so 2.9 reads items[2].
     */
    override fun invoke(p1: Any?) = transform(items[(p1 as Number).toInt()])
}
