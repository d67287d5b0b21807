/*
 * Renders one secondary-colored body-text note in the caller's column, reading the brand name from
 * the global AppConfig instance each time it composes.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.config.AppConfig
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ConfiguredText

class AccountNote(
    private val colors: AppColors
) {
    @Composable
    fun AccountNoteContent(scope: ColumnScope) {
        with(scope) {
            ConfiguredText(
                "当前账户的${AppConfig.instance.brandName}与报名记录全部保留。",
                color = colors.secondaryText(),
                style = AppTheme.typography.body
            )
        }
    }
}
