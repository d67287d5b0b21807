package app.brand

/** The brand style local of app.locals under the names callers use here. */
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalBrand get() = app.locals.LocalBrandStyle
