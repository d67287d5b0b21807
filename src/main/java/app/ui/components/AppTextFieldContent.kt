/*
 * Lays out one centered row: an optional leading slot, an input area that fills the leftover
 * width, and an optional trailing slot, spaced 8 dp apart. The caller builds it with the current
 * text and invokes it with the input composable, which is drawn over the hint.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppColors
import app.theme.AppTheme

/** leading + hint-overlaid input + trailing inside a TextField frame. */
class AppTextFieldContent(
    private val leading: (@Composable () -> Unit)?,
    private val trailing: (@Composable () -> Unit)?,
    private val text: String,
    private val hint: String,
    private val colors: AppColors,
    private val style: StyleConfig,
) {
    @Composable
    operator fun invoke(input: @Composable () -> Unit) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null leading slot draws nothing, so the input area starts at the row's edge.
            leading?.invoke()
            // weight(1f) gives this Box all width left after the leading and trailing slots are
            // measured.
            Box(Modifier.weight(1f)) {
                // The hint is only drawn while nothing has been typed.
                if (text.isEmpty()) {
                    AppText(
                        hint,
                        color = colors.hint,
                        style = AppTheme.typography.body,
                        styleConfig = style,
                    )
                }
                // Drawn after the hint, so the input sits on top of it within the Box.
                input()
            }
            trailing?.invoke()
        }
    }
}
