package app.scan

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

// Shuts down the executor when the effect is disposed.
class ExecutorDisposable(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Already submitted tasks still run; new submissions are rejected.
        executor.shutdown()
    }
}
