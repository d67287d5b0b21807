/*
 * Shows the empty-state text for the invite record list, with a second line chosen by inviteCode.
 * A null code tells the user to claim one first. Any non-null code, even an empty one, says
 * progress will appear once friends join.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ConfiguredText

private class EmptyRecordCardContent(
    private val colors: AppColors,
    private val inviteCode: String?
) {
    @Composable
    fun ColumnScope.Content() {
        ConfiguredText(
            "还没有邀请记录",
            style = AppTheme.type.captionStyle,
            color = colors.primaryColor
        )
        ConfiguredText(
            text = if (inviteCode == null) "先领取邀请码，再邀请朋友加入。" else "好友加入后可在这里查看解锁进度。",
            color = colors.secondaryColor,
            style = AppTheme.type.bodyStyle
        )
    }
}
