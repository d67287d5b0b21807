package app.auth

/** The repositories' name for app.bootstrap.Result. */
typealias AppResult<T> = app.bootstrap.Result<T>
