/*
 * Wraps a ScanViewModel so that invoking this object forwards a camera permission result to
 * onCameraPermission.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class CameraPermissionRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke(granted: Boolean) {
        return viewModel.onCameraPermission(granted)
    }
}
