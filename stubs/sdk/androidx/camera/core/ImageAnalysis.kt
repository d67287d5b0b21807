// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls. The stand-in camera delivers no frames, so the analyzer is
// kept but never called.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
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
