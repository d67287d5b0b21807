package coupon

import app.model.CouponClaim

// Navigates to the detail route of the given claim.
internal fun claimClickAction(onNavigate: (String) -> Unit, claim: CouponClaim): () -> Unit =
    { onNavigate("coupon-claim/${claim.id}") }
