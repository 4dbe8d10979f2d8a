package app.git

// Content type of each row in the diff list; rows carry none.
class IndexLookup(private val items: List<IndexedItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item first means an out-of-range index still throws.
        items[index]
        return null
    }
}
