// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
