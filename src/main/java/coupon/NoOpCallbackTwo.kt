package coupon

/**
 * Takes any argument and does nothing with it; every call returns null.
 */
object NoOpCallbackTwo : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
