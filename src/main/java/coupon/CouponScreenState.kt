/*
 * Holds an immutable snapshot of the coupon screen's state. Every field has a default, so
 * CouponScreenState() is an idle, empty screen in "activities" mode at page 0 with no further
 * pages, and copy() changes single fields.
 */
package coupon

import app.model.CouponActivity
import app.model.CouponClaim

data class CouponScreenState(
    val mode: String = "activities",
    val categories: List<String> = emptyList(),
    val categoryIndex: Int = 0,
    val activities: List<CouponActivity> = emptyList(),
    val claims: List<CouponClaim> = emptyList(),
    val activity: CouponActivity? = null,
    val claim: CouponClaim? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val claiming: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val pageError: String? = null,
    val redirect: String? = null,
    val page: Int = 0,
    val hasMore: Boolean = false,
)
