package app.display

/** The one date formatter lives in app.util. */
typealias DateFormatter = app.util.DateFormatter
