/*
 * Names the features that screens can hide; FeatureFlags.isEnabled takes one of these kinds.
 */
package app.model

/** 可按开关隐藏的功能；[key] 是服务端 entitlements 中的键。 */
enum class CapabilityKind(val key: String) {
    Task("task"),
    SignIn("sign_in"),
    Invite("invite"),
    Reading("reading"),
    Shop("shop"),
    Family("family"),
    Feedback("feedback"),
    Coupon("coupon"),
}
