package app.scan

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasText
import app.invite.startApp
import app.invite.tap
import app.testing.StubBackendRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** QR scan (JOBS 32) with the camera: 扫一扫 from the home tab, the camera's frames decoded by the app's analyzer. */
@RunWith(RobolectricTestRunner::class)
class ScanCameraTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun theCameraReadsAFamilyNumber() {
        val familyNo = backend.formFamily()
        backend.signIn("13800000003")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        compose.startApp()
        compose.tap("扫一扫")
        // The camera is held over the code: its frames reach the app's analyzer until the code is read.
        val matrix = QRCodeWriter().encode(familyNo, BarcodeFormat.QR_CODE, 300, 300)
        val luminance = ByteArray(matrix.width * matrix.height) { i -> if (matrix[i % matrix.width, i / matrix.width]) 0 else -1 }
        compose.waitUntil(15_000) {
            ProcessCameraProvider.standInSees(matrix.width, matrix.height, luminance)
            compose.onAllNodes(hasText("加入「小明一家」？"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
