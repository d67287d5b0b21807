/*
 * Builds a square AdType from the device display, so one value fits portrait and landscape alike.
 */
package app.display

import android.content.Context
import kotlin.math.max

/** 以屏幕长边的像素数同时作为宽与高的尺寸。 */
data class ScreenSizeSource(private val context: Context) : SizeSource {
    override suspend fun resolveSize(): AdType {
        val metrics = context.resources.displayMetrics
        // max takes the longer edge: a 1080x2400 display passes 2400, used for both sides.
        val edge = AdArea.fromPixels(max(metrics.widthPixels, metrics.heightPixels))
        return AdType(width = edge, height = edge)
    }
}
