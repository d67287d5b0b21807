package app.scan

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

// Marks the camera binding as disposed and, if the provider future has
// already completed, unbinds all use cases; any failure is ignored.
class CameraUnbindDisposable(
    private val disposed: Ref.BooleanRef,
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set before the done check, so it is raised even when unbinding is skipped.
        disposed.element = true
        // Only a completed future is read, so get() never blocks disposal.
        if (future.isDone) {
            runCatching { future.get().unbindAll() }
        }
    }
}
