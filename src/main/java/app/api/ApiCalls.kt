/*
 * Runs a suspending block and returns its value as a Result. An ApiException becomes a Failure
 * unchanged. Cancellation is rethrown so that coroutine cancellation still propagates. Any other
 * Exception is logged and becomes a Failure with code -3.
 */
package app.api

import android.util.Log
import app.bootstrap.Result
import java.util.concurrent.CancellationException

abstract class ApiCalls private constructor() {
    companion object {
        suspend fun <T> callSafely(block: suspend () -> T): Result<T> {
            return try {
                Result.Success(block())
            } catch (e: ApiException) {
                Result.Failure(e)
            } catch (e: CancellationException) {
                // This catch must stay before the generic Exception catch, or cancellation would
                // be swallowed as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("api", "接口调用抛出未预期异常，按加载失败处理", e)
                Result.Failure(ApiException(-3, e.message.orEmpty()))
            }
        }
    }
}

/**
 * Both top-level functions only delegate to the companion.
 */
suspend fun <T> callSafely(block: suspend () -> T): Result<T> = ApiCalls.callSafely(block)

suspend fun <T> apiResult(block: suspend () -> T): Result<T> = ApiCalls.callSafely(block)
