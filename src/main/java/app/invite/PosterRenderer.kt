/*
 * Builds and shares an invite poster image. sharePoster first gets a QR bitmap of the share URL
 * from createQrBitmap, which validates and encodes the URL through encodeInviteUrl. It then draws
 * fixed text lines and the code onto a 900 by 1200 canvas with drawFittedText, writes the result
 * as a PNG into the app cache, and hands a FileProvider content URI to a share chooser. Once the
 * poster bitmap exists, both bitmaps are recycled in finally, whether or not sharing succeeds.
 */
package app.invite

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import androidx.core.content.FileProvider

import app.config.AppConfig

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object PosterRenderer {
    fun createQrBitmap(code: String): Bitmap {
        val matrix = encodeInviteUrl(code)
        // Each QR module becomes an 8 by 8 pixel block, so a 33-module matrix (25 modules plus a
        // margin of 4 on each side) gives a 264 pixel square.
        val scale = 8
        val size = BitMatrix(matrix.width * scale, matrix.height * scale)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    size.setRegion(x * scale, y * scale, scale, scale)
                }
            }
        }
        // The pixel array is row-major, so index 265 in a 264-wide matrix maps to x 1, y 1; set
        // bits become dark and the rest white.
        val colors = IntArray(size.width * size.height) { index ->
            if (size.get(index % size.width, index / size.width)) Color.rgb(17, 20, 26) else Color.WHITE
        }
        return Bitmap.createBitmap(colors, size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    fun encodeInviteUrl(code: String): BitMatrix {
        // The argument is a full URL, not the invite code, because sharePoster passes shareUrl
        // here.
        val uri = Uri.parse(code)
        // Plain http is accepted only in debug builds
        val secure = uri.scheme == "https" || (AppConfig.instance.isDebug && uri.scheme == "http")
        // Throws IllegalArgumentException with this message before any encoding for a URL with no
        // host or with user info.
        require(secure && uri.host != null && uri.userInfo == null) { "邀请地址无效，请刷新后重试" }
        // A width and height of 0 ask for the smallest matrix that fits the content, including the
        // 4-module quiet zone.
        return QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0, mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        ))
    }

    /**
     * Appended to the package name to form the FileProvider authority, which has to match the
     * provider the app declares.
     */
    private const val POSTER_AUTHORITY_SUFFIX = ".fileprovider"

    @Throws(FileNotFoundException::class)
    fun sharePoster(
        context: Context,
        code: String,
        siteName: String,
        shareUrl: String
    ) {
        // An invalid share URL throws here, before any poster drawing starts.
        val qr = createQrBitmap(shareUrl)
        val width = 900
        val height = 1200
        val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(poster)
            canvas.drawColor(Color.rgb(255, 249, 237))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                color = Color.rgb(17, 20, 26)
            }
            drawFittedText(paint, canvas, siteName, 110f, 38f)
            drawFittedText(paint, canvas, "把小收获，分享给朋友。", 220f, 48f)
            drawFittedText(paint, canvas, "朋友完成指定条件后，奖励逐步解锁。", 285f, 28f)
            // Centres the QR horizontally, so a 264 pixel code sits at x 318 and spans y 360 to
            // 624, above the caption at 790.
            canvas.drawBitmap(qr, ((width - qr.width) / 2f), 360f, null)
            drawFittedText(paint, canvas, "我的邀请码", 790f, 30f)
            drawFittedText(paint, canvas, code, 865f, 64f)
            drawFittedText(paint, canvas, "扫码确认关联 / 下载 App", 945f, 28f)
            drawFittedText(paint, canvas, "登录后确认邀请关系，奖励以平台规则为准", 1005f, 26f)
            drawFittedText(paint, canvas, "奖励以平台实际规则为准", 1100f, 24f)

            // Creates the cache subfolder when it is missing; error throws IllegalStateException
            // if it cannot be made.
            val posterDir = File(context.cacheDir, "invite-posters").apply { if (!isDirectory && !mkdirs()) error("海报保存失败") }
            // There is one file per code, so sharing the same code again overwrites the earlier
            // poster.
            val posterFile = File(posterDir, "invite-$code.png")
            FileOutputStream(posterFile).use { stream ->
                if (!poster.compress(Bitmap.CompressFormat.PNG, 100, stream)) error("海报生成失败")
            }
            // A content URI, rather than a file path, lets the receiving app read the PNG through
            // the granted read permission.
            val posterUri = FileProvider.getUriForFile(context, context.packageName + POSTER_AUTHORITY_SUFFIX, posterFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, posterUri)
                // Setting clipData as well as EXTRA_STREAM lets the read-grant flag cover the URI
                // when the chooser forwards the intent.
                clipData = ClipData.newRawUri("邀请海报", posterUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "分享邀请海报"))
        } finally {
            // Runs after compress has written the PNG, so the share reads the file rather than
            // these bitmaps.
            qr.recycle()
            poster.recycle()
        }
    }

    // Shrinks the text size so the line fits within the poster's margins
    fun drawFittedText(paint: Paint, canvas: Canvas, text: String, y: Float, initialSize: Float) {
        // The size is reset on each call because the same Paint is reused for every line.
        paint.textSize = initialSize
        val width = paint.measureText(text)
        // A limit of 780 leaves a 60 pixel margin on each side of the 900 wide poster.
        val maxWidth = 900f - 120f
        // Scales the size in proportion, so a 1000 pixel line at size 48 becomes 48 × 780 / 1000 =
        // 37.44, about 780 wide.
        if (width > maxWidth) paint.textSize *= maxWidth / width
        // With CENTER alignment the text is centred on x 450, the middle of the poster, and y is
        // the baseline.
        canvas.drawText(text, 450f, y, paint)
    }
}
