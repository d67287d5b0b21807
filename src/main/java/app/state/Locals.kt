package app.state

/** The brand style local of app.locals. */
val LocalAppState get() = app.locals.LocalBrandStyle
