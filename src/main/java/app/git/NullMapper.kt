/*
 * Shared function object that ignores its argument and always returns null.
 */
package app.git

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(ignoredValue: Any?) = null
}
