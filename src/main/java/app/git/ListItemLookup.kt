package app.git

class ListItemLookup(private val transform: ((Any?) -> Any?), private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * itemIndex must be a Number; toInt truncates, so 2.9 reads items[2].
     */
    override fun invoke(itemIndex: Any?) = transform(items[(itemIndex as Number).toInt()])
}
