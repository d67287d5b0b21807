// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls. The provider is ready at once; binding keeps the use cases, and
// what the stand-in camera sees (standInSees: a grey-scale picture) reaches each bound analyzer as one frame.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        return object : Camera {}
    }

    fun unbindAll() {
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The camera is pointed at a picture: [luminance] holds its grey levels, row by row; a frame of it reaches each bound analyzer. */
        fun standInSees(width: Int, height: Int, luminance: ByteArray) {
            instance.bound.filterIsInstance<ImageAnalysis>().forEach { it.deliver(Frame(width, height, luminance)) }
        }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = ReadyFuture(instance)
    }

    /** A future that is done from the start: listeners run on their executor at once. */
    private class ReadyFuture<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): V = value
        override fun get(timeout: Long, unit: TimeUnit): V = value
    }

    /** One camera frame: its Y plane only, tightly packed. */
    private class Frame(override val width: Int, override val height: Int, luminance: ByteArray) : ImageProxy {
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(luminance)
            override val rowStride = width
            override val pixelStride = 1
        })

        override fun close() = Unit
    }
}
