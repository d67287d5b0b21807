package ui.identity

import app.model.MeRealName

/** identity is the verified state /app/me carries; name, idCard and consent are the form. */
data class IdentityState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val wechatBound: Boolean = false,
    val identity: MeRealName = MeRealName(),
    val name: String = "",
    val idCard: String = "",
    val consent: Boolean = false,
    val submitting: Boolean = false,
)

// The names the verified card reads the masked values by.
val MeRealName.name: String? get() = nameMasked
val MeRealName.idCard: String? get() = idCardMasked
