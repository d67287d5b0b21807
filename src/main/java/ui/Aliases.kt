package ui

/** The dark-mode holder of app.theme under the name MainActivity imports. */
typealias ProfileEditState = app.theme.ProfileEditState

// The shared components of app.ui.components under the package some screens import them from.
typealias AppIcons = app.ui.components.AppIcons
typealias ButtonSize = app.ui.components.ButtonSize
typealias ButtonVariant = app.ui.components.ButtonStyle
typealias SkeletonKind = app.ui.components.SkeletonKind
