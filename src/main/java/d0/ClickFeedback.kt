package d0

/** The tap feedback of app.sound. */
typealias ClickFeedback = app.sound.ClickFeedback
