// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls: an empty view that stands where the camera picture would.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { COMPATIBLE }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
    var implementationMode: ImplementationMode = ImplementationMode.COMPATIBLE

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
