package coupon

// Ignores its argument and always yields null.
internal val nullHandler: (Any?) -> Nothing? = { null }
