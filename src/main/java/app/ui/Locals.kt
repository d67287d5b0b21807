package app.ui

/** The session-state local of app.locals. */
internal val LocalSessionState get() = app.locals.LocalSessionState
