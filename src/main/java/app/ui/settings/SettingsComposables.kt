/*
 * Holds the account-deletion dialog body as a ColumnScope composable lambda: one themed text
 * saying what is removed and what is kept.
 */
package app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.theme.AppTheme
import app.ui.components.ConfiguredText

internal object SettingsComposables {
    val dialogContent: @Composable ColumnScope.() -> Unit = {
        ConfiguredText(
            "个人身份资料将删除，历史账本与订单保留。注销成功后以游客继续。",
            color = AppTheme.colors.bodyText,
            style = AppTheme.type.body,
        )
    }
}
