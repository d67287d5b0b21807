package locals

// The app's locals under the names callers use here; each is the same object.
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalUiConfig get() = app.locals.LocalBrandStyle
val LocalShowMessages get() = app.ui.components.LocalAppMessage
typealias AppLocals = app.locals.AppLocals
