/*
 * A sealed type for items that carry a nullable integer index.
 */
package app.git

/**
 * Only these three types may implement it. index may be null.
 */
sealed interface IndexedItem {
    val index: Int?
}
