package config

/** The brand-style local lives in app.locals. */
val LocalAppConfig get() = app.locals.LocalBrandStyle
