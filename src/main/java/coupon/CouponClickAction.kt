package coupon

import app.model.CouponActivity

// Navigates to the detail route of the given activity.
internal fun couponClickAction(onNavigate: (String) -> Unit, activity: CouponActivity): () -> Unit =
    { onNavigate("coupon/${activity.id}") }
