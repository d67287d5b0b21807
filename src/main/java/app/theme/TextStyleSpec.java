/*
 * An immutable value holder for one text style: font size, line height, an integer font weight and
 * letter spacing. Equality, hashing and string form all use these four fields.
 */
package app.theme;

public final class TextStyleSpec {
    public final float fontSize;
    public final float lineHeight;
    public final int fontWeight;
    public final float letterSpacing;

    public TextStyleSpec(float fontSize, float lineHeight, int fontWeight, float letterSpacing) {
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.fontWeight = fontWeight;
        this.letterSpacing = letterSpacing;
    }

    public final float getFontSize() {
        return this.fontSize;
    }

    public final int getFontWeight() {
        return this.fontWeight;
    }

    public final float getLetterSpacing() {
        return this.letterSpacing;
    }

    public final float getLineHeight() {
        return this.lineHeight;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextStyleSpec)) {
            return false;
        }
        TextStyleSpec spec = (TextStyleSpec) other;
        // The floats are compared with Float.compare, so NaN equals NaN and 0.0f differs from
        // -0.0f, unlike with ==. hashCode uses Float.hashCode, which agrees with this.
        if (Float.compare(this.fontSize, spec.fontSize) != 0) {
            return false;
        }
        if (Float.compare(this.lineHeight, spec.lineHeight) != 0) {
            return false;
        }
        if (this.fontWeight != spec.fontWeight) {
            return false;
        }
        return Float.compare(this.letterSpacing, spec.letterSpacing) == 0;
    }

    @Override
    public int hashCode() {
        // The hash combines the same four fields as equals, in the same order, with a multiplier
        // of 31, so equal specs always hash equally.
        return ((Float.hashCode(this.fontSize) * 31 + Float.hashCode(this.lineHeight)) * 31 + Integer.hashCode(this.fontWeight)) * 31 + Float.hashCode(this.letterSpacing);
    }

    @Override
    public String toString() {
        // The text labels the type TypeToken and the fields size, line, weight and tracking, e.g.
        // TypeToken(size=14.0, line=24.0, weight=400, tracking=0.0).
        return "TypeToken(size=" + this.fontSize + ", line=" + this.lineHeight + ", weight=" + this.fontWeight + ", tracking=" + this.letterSpacing + ")";
    }
}
