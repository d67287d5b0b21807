/*
 * Covers what a scanned QR text leads to. The album test goes through the UI: the family number
 * from formFamily is drawn into a PNG and picked from the album. Joining then adds the signed-in
 * account to that family. The other two tests feed text straight into ScanViewModel. An invite
 * link goes to the invite store while other text is only shown, and an unknown family number
 * yields a peek that cannot be joined.
 */
package app.scan

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import app.account.awaitUntil
import app.account.sdk
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.ui.task.pickPicture
import app.testing.StubBackendRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QR scan (JOBS 32): 扫一扫 from the home tab, then what a scanned text leads to. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    /** A PNG of a QR code holding [text], as a photo in the album would be. */
    private fun qrPicture(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        // Set modules become black (0) and unset ones white (0xFFFFFF), pixel for pixel over the
        // 300x300 matrix requested from QRCodeWriter.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test fun aQrPictureFromTheAlbumJoinsTheFamily() {
        val familyNo = backend.formFamily()
        backend.signIn("13800000003")
        val activity = compose.startApp()
        compose.tap("扫一扫")
        // the title reads on the dark scan background
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult hands over the title's text layout, from which the resolved text
        // colour is read.
        compose.onAllNodes(hasText("扫一扫")).onLast().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // A luminance above 0.5 means the title colour is on the light side.
        assertTrue(layouts.single().layoutInput.style.color.luminance() > 0.5f)
        compose.tap("相册")
        compose.pickPicture(activity, qrPicture(familyNo))
        compose.see("加入「小明一家」？")
        compose.tap("确认加入")
        compose.see("退出家庭")
        // Three members: 小明 and 小红 from formFamily plus the account 13800000003 that has just
        // joined.
        compose.see("3/5 人", substring = true)
    }

    @Test fun anInviteLinkIsAcceptedAndOtherTextIsOnlyShown() {
        backend.signIn("13800000002")
        val vm = ScanViewModel(sdk)
        vm.submitText("${app.config.AppConfig.appScheme()}://invite?code=100001")
        // The query's code 100001 ends up in inviteLinkStore, and no result is set for display.
        assertNull("the link is handed to the invite flow", vm.state.result)
        assertEquals("100001", sdk.inviteLinkStore.pendingCode.value)
        vm.submitText("随便一段文字")
        assertEquals("随便一段文字", vm.state.result)
        // Plain text sets result and leaves peekLoading false.
        assertFalse(vm.state.peekLoading)
    }

    @Test fun anUnknownFamilyNumberIsRefused() {
        backend.signIn("13800000002")
        val vm = ScanViewModel(sdk)
        vm.submitText("99999999")
        // 99999999 matches no family, so a peek still arrives but with canJoin false.
        awaitUntil { vm.state.peek != null && !vm.state.peekLoading }
        assertFalse(vm.state.peek!!.canJoin)
    }
}
