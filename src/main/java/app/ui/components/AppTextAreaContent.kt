package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import app.theme.AppColors
import app.theme.AppTheme

/** Hint overlay + input layered inside a TextArea frame. */
class AppTextAreaContent(
    private val text: String,
    private val hint: String,
    private val colors: AppColors,
    private val style: StyleConfig,
) {
    /**
     * Callers pass the input composable; this supplies only the hint layer around it.
     */
    @Composable
    operator fun invoke(input: @Composable () -> Unit) {
        Box {
            // The hint is only drawn while nothing has been typed.
            if (text.isEmpty()) {
                AppText(
                    hint,
                    color = colors.hint,
                    style = AppTheme.typography.body,
                    styleConfig = style,
                )
            }
            // Drawn after the hint, so the input sits above it in the Box and keeps touch and
            // focus.
            input()
        }
    }
}
