package ui

/** The dark-mode holder of app.theme under the name MainActivity imports. */
typealias ProfileEditState = app.theme.ProfileEditState
