package o0

// The brand style local of app.locals under the compiled names callers use.
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalAppStyle get() = app.locals.LocalBrandStyle
