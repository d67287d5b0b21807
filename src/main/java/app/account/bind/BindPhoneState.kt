/*
 * Holds one immutable snapshot of the phone-binding screen: the typed inputs, the in-flight flags,
 * the resend countdown, a one-shot message and the success text, plus the names the screen reads
 * four flags by.
 */
package app.account.bind

data class BindPhoneState(
    val loading: Boolean = true,
    val maskedPhone: String? = null,
    val isGuest: Boolean = true,
    val phone: String = "",
    val smsCode: String = "",
    val sending: Boolean = false,
    val submitting: Boolean = false,
    val countdown: Int = 0,
    val message: String? = null,
    val alreadyBound: Boolean = false,
    val succeeded: String? = null,
)

// The names the screen reads these flags by.
val BindPhoneState.isLoading: Boolean get() = loading
val BindPhoneState.isSending: Boolean get() = sending
val BindPhoneState.isSubmitting: Boolean get() = submitting
val BindPhoneState.isAlreadyBound: Boolean get() = alreadyBound
