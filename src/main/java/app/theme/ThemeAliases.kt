package app.theme

/** The app's composition locals; the one object lives in app.locals. */
typealias AppLocals = app.locals.AppLocals

/** AppTheme2's locals under the name TemplateRenderer reads them by (`AppTheme2.LocalAppShapes`). */
object AppTheme2 {
    val LocalAppShapes get() = app.theme.LocalAppShapes
}
