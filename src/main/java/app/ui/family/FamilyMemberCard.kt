/*
 * Renders one family member as a horizontally centered card inside the caller's column: avatar,
 * name, contribution total followed by the brand name, and at most one status chip. Every value
 * comes from the given row, drawn with the given colors.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.FamilyMemberRow
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppAvatar
import app.ui.components.ConfiguredText
import app.ui.components.Tone
import app.ui.components.formatCompactInt
import app.ui.components.stateChip

class FamilyMemberCard(
    private val row: FamilyMemberRow,
    private val colors: AppColors,
) {
    @Composable
    fun ColumnScope.renderMemberCard() {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stored avatar path goes through AppConfig.resolveUrl before it reaches the
            // avatar.
            AppAvatar(url = AppConfig.resolveUrl(row.avatarUrl), size = 40.dp)
            // A null nickname shows a fixed placeholder name instead.
            ConfiguredText(row.nickname ?: "已注销用户", style = AppTheme.type.bodyLarge, color = colors.textPrimary, textAlign = TextAlign.Center)
            ConfiguredText("贡献 ${formatCompactInt(row.contributedTotal)} ${AppConfig.brandName}", style = AppTheme.type.bodySmall, color = colors.textSecondary)
            // Leaving is checked first, so a former leader gets the muted chip rather than the
            // role label; members who neither left nor lead get no chip.
            if (row.left) {
                stateChip("已退出", tone = Tone.Muted, testTag = "family-screen.family-screen.tag")
            } else if (row.role == "LEADER") {
                stateChip(row.roleLabel, tone = Tone.Brand, testTag = "family-screen.family-screen.tag-2")
            }
        }
    }
}
