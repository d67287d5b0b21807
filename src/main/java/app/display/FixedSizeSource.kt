/*
 * A SizeSource that resolves at once to the AdType stored at construction.
 */
package app.display

/** 始终返回构造时给定的尺寸。 */
data class FixedSizeSource(private val size: AdType) : SizeSource {
    override suspend fun resolveSize(): AdType = size
}
