package app.display

import coil.size.Dimension
import coil.size.Size

/** A size in pixels (coil's Size), as FixedSizeSource and ScreenSizeSource give it. */
typealias AdType = Size

/** Gives the size an image is loaded at. */
interface SizeSource {
    suspend fun resolveSize(): AdType
}

object AdArea {
    fun fromPixels(px: Int): Dimension = Dimension(px)
}
