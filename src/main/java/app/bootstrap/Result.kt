package app.bootstrap

import app.api.ApiException

/**
 * Outcome of a repository call: Success carries the value, Failure the app.api.ApiException
 * (code, message, subCode) that ApiCalls.callSafely turns every error into. The kotlin.Result-
 * style members below are what the view models use.
 */
sealed class Result<out T> {
    /** Ok and Fail are the same two outcomes under the names some callers match on. */
    sealed class Ok<out T> : Result<T>() {
        abstract val value: T
    }

    sealed class Fail : Result<Nothing>() {
        abstract val error: ApiException
    }

    data class Success<out T>(override val value: T) : Ok<T>() {
        val data: T get() = value
    }

    data class Failure(override val error: ApiException) : Fail()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): T? = (this as? Success)?.value

    fun exceptionOrNull(): Throwable? = (this as? Failure)?.error

    fun getOrThrow(): T = when (this) {
        is Success -> value
        is Failure -> throw error
    }

    inline fun getOrElse(onFailure: (Throwable) -> @UnsafeVariance T): T = when (this) {
        is Success -> value
        is Failure -> onFailure(error)
    }

    inline fun <R> fold(onSuccess: (T) -> R, onFailure: (Throwable) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error)
    }

    inline fun onSuccess(action: (T) -> Unit): Result<T> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (Throwable) -> Unit): Result<T> {
        if (this is Failure) action(error)
        return this
    }
}
