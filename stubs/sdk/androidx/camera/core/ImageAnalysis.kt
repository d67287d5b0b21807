// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls. The analyzer gets the frames the stand-in camera sees
// (ProcessCameraProvider.standInSees) on the executor it was set with.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    internal fun deliver(frame: ImageProxy) {
        val (executor, analyzer) = this.analyzer ?: return frame.close()
        executor.execute { analyzer.analyze(frame) }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST

        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }

        fun build(): ImageAnalysis = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
