// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls: a frame's size, its planes and close().
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}
