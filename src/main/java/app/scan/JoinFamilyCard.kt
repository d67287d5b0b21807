/*
 * Shows a family's summary in a column: a header row with the name and a status chip, a small gap,
 * then a caption with the member count.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.model.FamilyInfo
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText
import app.ui.components.Tone
import app.ui.components.StateChip

@Composable
internal fun ColumnScope.JoinFamilyCard(
    familyInfo: FamilyInfo,
    c: AppColors,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes the leftover width through its weight and is cut to one line with an
        // ellipsis, so a long name never pushes the chip out of the row.
        ConfiguredText(
            text = familyInfo.name,
            modifier = Modifier.weight(1f),
            color = c.textPrimary,
            style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
        StateChip(
            label = familyInfo.statusLabel,
            tone = Tone.Brand,
            testTag = "scan-screen.join-family-screen.tag",
        )
    }
    Spacer(Modifier.height(Dimens.spacing4))
    // The count is inserted as given, so a memberCount of 3 reads "已有 3 人加入".
    ConfiguredText(
        text = "已有 ${familyInfo.memberCount} 人加入",
        color = c.textSecondary,
        style = AppTheme.type.caption,
    )
}
