package coupon

/**
 * Accepts any value, including null, ignores it and always returns null.
 */
object NoOpCallbackOne : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
