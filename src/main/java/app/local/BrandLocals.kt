package app.local

/** The brand style local of app.locals. */
val LocalBrandStyle get() = app.locals.LocalBrandStyle
