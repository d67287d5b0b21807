/*
 * Decodes a picked image by URI, shrinks it to fit MAX_SIDE and re-encodes it as JPEG bytes,
 * turning any exception into null.
 */
package profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** 把相册选中的图片读成待上传的头像字节：边长缩到 512 以内，JPEG 压缩；读不出图返回 null。 */
internal object AvatarDecoder {
    private const val MAX_SIDE = 512

    fun readBytes(context: Context, uri: Uri): ByteArray? = runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        // For example, 2048×1024 gives a scale of 0.25, so the result is 512×256. Images already
        // within 512 keep a scale of 1 and are used uncopied.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }.getOrNull()
}
