/*
 * Resolves capability access from two sources: server entitlements keyed by CapabilityKind.key and
 * the client-wide feature switches. isEnabled checks the entitlement first and only then consults
 * a switch, and supports simply delegates to it.
 */
package app.model

/**
 * 功能开关聚合。某能力可用需 `entitlements[key] == true`；
 * 对 invite/shop/family/feedback/coupon 还需 [ClientFeatures] 中对应的总开关打开。
 * [EMPTY] 为全拒的默认实例。
 */
class FeatureFlags(
    val entitlements: Map<String, Boolean> = emptyMap(),
    val clientFeatures: ClientFeatures = ClientFeatures.DISABLED,
) {
    /** 该能力当前是否可见可用。*/
    fun isEnabled(feature: CapabilityKind): Boolean {
        // A missing key yields null, which also fails this check, so the default empty map denies
        // every capability. For example, an entitlement of true for Shop still returns false when
        // isShopEnabled is false.
        if (entitlements[feature.key] != true) return false
        // This when has no else and returns a value, so it must cover every CapabilityKind. Adding
        // a kind therefore requires choosing its branch here.
        return when (feature) {
            CapabilityKind.Invite -> clientFeatures.isInviteEnabled
            CapabilityKind.Shop -> clientFeatures.isShopEnabled
            CapabilityKind.Family -> clientFeatures.isFamilyEnabled
            CapabilityKind.Feedback -> clientFeatures.isFeedbackEnabled
            CapabilityKind.Coupon -> clientFeatures.isCouponEnabled
            // 不受总开关控制：entitlement=true 即可用。
            CapabilityKind.Task -> true
            CapabilityKind.Reading -> true
            CapabilityKind.SignIn -> true
        }
    }

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is FeatureFlags -> false
            entitlements != other.entitlements -> false
            clientFeatures != other.clientFeatures -> false
            else -> true
        }

    /**
     * Hashes the same two fields that equals compares, entitlements first.
     */
    override fun hashCode(): Int = entitlements.hashCode() * 31 + clientFeatures.hashCode()

    override fun toString(): String = "FeatureFlags(entitlements=$entitlements, clientFeatures=$clientFeatures)"

    companion object {
        /** 全拒初值。*/
        val EMPTY: FeatureFlags = FeatureFlags(emptyMap(), ClientFeatures.DISABLED)
    }

    fun supports(feature: CapabilityKind): Boolean = isEnabled(feature)
}
