package app.ui.components

import app.model.PlatformInfo

// The support contact fields of PlatformInfo under the names the support card reads.
val PlatformInfo.wechat: String get() = supportWechat
val PlatformInfo.qrCode: String get() = supportWechatQrUrl
val PlatformInfo.qqGroup: String get() = supportQqGroupNumber
val PlatformInfo.webUrl: String get() = supportQqGroupUrl
val PlatformInfo.phone: String get() = supportPhone

/** The card shows only when there is some way to contact support. */
val PlatformInfo.enabled: Boolean get() = hasContact()
