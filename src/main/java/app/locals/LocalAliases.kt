package app.locals

// Other names callers use for the locals above; each is the same object.
val LocalUiStyle get() = LocalBrandStyle
internal val LocalSession get() = LocalSessionState
val sdkHost get() = app.bootstrap.LocalSdkHost
