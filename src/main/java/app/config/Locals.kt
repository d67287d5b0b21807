package app.config

/** The brand-style local lives in app.locals; these are its names here. */
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalUiConfig get() = app.locals.LocalBrandStyle
