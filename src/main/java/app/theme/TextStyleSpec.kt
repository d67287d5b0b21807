/*
 * Holds one text style's size, line height, weight and letter spacing, with value equality so that
 * two specs with the same numbers compare and hash alike.
 */
package app.theme

class TextStyleSpec(
    val fontSize: Float,
    val lineHeight: Float,
    val fontWeight: Int,
    val letterSpacing: Float,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TextStyleSpec) {
            return false
        }
        // Float.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0,
        // which keeps equals consistent with Float.hashCode.
        if (java.lang.Float.compare(fontSize, other.fontSize) != 0) {
            return false
        }
        if (java.lang.Float.compare(lineHeight, other.lineHeight) != 0) {
            return false
        }
        if (fontWeight != other.fontWeight) {
            return false
        }
        return java.lang.Float.compare(letterSpacing, other.letterSpacing) == 0
    }

    override fun hashCode(): Int {
        return ((fontSize.hashCode() * 31 + lineHeight.hashCode()) * 31 + fontWeight.hashCode()) * 31 + letterSpacing.hashCode()
    }

    override fun toString(): String {
        return "TypeToken(size=$fontSize, line=$lineHeight, weight=$fontWeight, tracking=$letterSpacing)"
    }
}
