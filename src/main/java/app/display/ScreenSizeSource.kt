package app.display

import android.content.Context
import coil.size.Dimension
import coil.size.Size
import coil.size.SizeResolver
import kotlin.math.max

/** 以屏幕长边的像素数同时作为宽与高的尺寸。 */
data class ScreenSizeSource(private val context: Context) : SizeResolver {
    override suspend fun size(): Size {
        val metrics = context.resources.displayMetrics
        // The longer edge sets both sides, so 1080×2400 pixels gives a 2400×2400 square.
        val edge = Dimension(max(metrics.widthPixels, metrics.heightPixels))
        return Size(width = edge, height = edge)
    }
}
