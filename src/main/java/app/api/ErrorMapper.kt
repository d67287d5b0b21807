package app.api

/**
 * Turns the error of a Result.Failure into the message shown to the user. ApiException messages
 * come from the server or from ApiClient and are shown as they are; -1 (network) and -3
 * (unexpected) carry an exception's own text, so they get a fixed message instead.
 */
object ErrorMapper {
    fun toMessage(error: Throwable?): String = when {
        error is ApiException && error.code == -1 -> "网络连接失败，请检查网络后重试"
        error is ApiException && error.code != -3 && error.message.isNotBlank() -> error.message
        else -> "加载失败，请稍后重试"
    }

    fun map(error: Throwable?): String = toMessage(error)

    fun message(error: Throwable?): String = toMessage(error)

    fun messageOf(error: Throwable?): String = toMessage(error)

    fun messageFor(error: Throwable?): String = toMessage(error)

    fun Throwable.toAppError(): String = toMessage(this)

    /** 20010 is the server's code for a banned / invalid account. */
    fun isBanned(error: Throwable?): Boolean = (error as? ApiException)?.code == 20010
}

/** LaunchViewModel's name for the ban check, which lives in ErrorMapper. */
typealias ApiErrorClassifier = ErrorMapper
