package app.feedback

/** The tap-feedback type under the name some components import it by (one type, app.sound). */
typealias ClickFeedback = app.sound.ClickFeedback
