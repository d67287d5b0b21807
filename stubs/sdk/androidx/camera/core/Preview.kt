// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls; no picture reaches the surface.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Where the preview would draw; PreviewView is the one the app hands in. */
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
