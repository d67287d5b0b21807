package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import app.model.BrandStyle

/**
 * The theme root: the brand style's colours for the light or dark mode, its page layout tokens and
 * the text styles, provided to [content]; material3 components get the same colours.
 */
@Composable
fun AppTheme2(darkTheme: Boolean, brandStyle: BrandStyle, content: @Composable () -> Unit) {
    val colors = remember(brandStyle, darkTheme) { AppColors.from(brandStyle, darkTheme) }
    val dimens = remember(brandStyle) { AppDimens.from(brandStyle.pageState) }
    val scheme = if (darkTheme) {
        darkColorScheme(primary = colors.primary, onPrimary = colors.onPrimary, background = colors.background, surface = colors.surface, onSurface = colors.textPrimary, error = colors.danger)
    } else {
        lightColorScheme(primary = colors.primary, onPrimary = colors.onPrimary, background = colors.background, surface = colors.surface, onSurface = colors.textPrimary, error = colors.danger)
    }
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalIsDark provides darkTheme,
        LocalAppShapes provides dimens,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
