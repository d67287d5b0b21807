package app.model

/**
 * 优惠券分类。
 *
 * @property key 提供的 key 字符串值。
 * @property label 提供的 label 字符串值。
 */
data class CouponCategory(
    val key: String,
    val label: String,
) {
    /**
     * An empty companion still lets extension functions be declared on CouponCategory.Companion.
     */
    companion object
}
