package app.display

import coil.size.Size
import coil.size.SizeResolver

/** 始终返回构造时给定的尺寸。 */
data class FixedSizeSource(private val size: Size) : SizeResolver {
    /**
     * Returns the same value on every call, independent of any screen.
     */
    override suspend fun size(): Size = size
}
