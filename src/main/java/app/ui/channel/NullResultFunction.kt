/*
 * Ignores its argument and returns null for every input.
 */
package app.ui.channel

object NullResultFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
