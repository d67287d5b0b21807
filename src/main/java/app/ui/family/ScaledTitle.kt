/*
 * Draws a one-line title whose font shrinks to fit the width of the enclosing BoxWithConstraints.
 * The title also carries a coin-details modifier built from the member's family balance.
 */
package app.ui.family

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import app.config.AppConfig
import app.model.FamilyMe
import app.theme.AppColors
import app.ui.components.ConfiguredText
import app.ui.components.coinDetailsModifier
import app.ui.components.formatInt

class ScaledTitle(
    private val measurer: TextMeasurer,
    private val text: String,
    private val style: TextStyle,
    private val density: Density,
    private val colors: AppColors,
    private val me: FamilyMe,
) {
    @Composable
    fun BoxWithConstraintsScope.renderScaledTitle() {
        // Measured with the unscaled style; clamping to 1 keeps the division below from dividing
        // by zero for empty text.
        val textWidthPx = measurer.measure(text, style).size.width.coerceAtLeast(1)
        // Example: a 400px title in 300px gives scale 0.75, so 20sp becomes 15sp; in 500px the
        // scale stays 1.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // Shrink the font so the title fits the available width, never enlarge it
        val scale = (maxWidthPx / textWidthPx).coerceAtMost(1f)
        ConfiguredText(
            text = text,
            style = style.copy(fontSize = style.fontSize * scale),
            color = colors.textPrimary,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.coinDetailsModifier("家庭${AppConfig.brandName} ${(me.balance ?: 0).formatInt()} ${AppConfig.brandName}"),
        )
    }
}
