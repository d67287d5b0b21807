/*
 * Lets composables read the colours, layout values and text styles that their CompositionLocals
 * currently hold. dimens, screenPadding, spacing and layout all return the same AppDimens, and
 * type and typography return the same AppTypography.
 */
package app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object AppTheme {
    val colors: AppColors
        @Composable @ReadOnlyComposable get() = LocalColors.current

    val dimens: AppDimens
        @Composable @ReadOnlyComposable get() = LocalAppShapes.current

    val type: AppTypography
        /**
         * The JvmName keeps this getter from clashing with getType() below.
         */
        @JvmName("currentType") @Composable @ReadOnlyComposable get() = LocalAppTextStyles.current

    @Composable @ReadOnlyComposable
    fun getType(): AppTypography = type

    /** The page's start and end padding (`.start`, `.end`). */
    val screenPadding: AppDimens
        @Composable @ReadOnlyComposable get() = dimens

    val typography: AppTypography
        @Composable @ReadOnlyComposable get() = type

    val spacing: AppDimens
        @Composable @ReadOnlyComposable get() = dimens

    val layout: AppDimens
        @Composable @ReadOnlyComposable get() = dimens
}
