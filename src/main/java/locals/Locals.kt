package locals

// The app's locals under the names callers use here; each is the same object.
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalUiConfig get() = app.locals.LocalBrandStyle
/** Whether the splash shows its status messages. */
val LocalShowMessages = androidx.compose.runtime.staticCompositionLocalOf { true }
typealias AppLocals = app.locals.AppLocals
