// Stand-in for the CameraX camera library (androidx.camera, served by no registry here; the camera is a
// device). Only the members app.scan calls. It opens no camera and delivers no frames.
package androidx.camera.core

/** Base of the use cases that ProcessCameraProvider binds. */
abstract class UseCase

/** What bindToLifecycle answers; the stand-in camera has no controls. */
interface Camera
