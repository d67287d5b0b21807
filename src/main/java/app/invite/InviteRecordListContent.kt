/*
 * Lays out the invitee list as rows separated by dividers. Each row holds a 36dp avatar, a column
 * with the display name and its status, and the formatted joinedAt date. An empty list renders
 * nothing at all. The class takes its colours from the caller rather than reading the theme, apart
 * from the text styles.
 */
package app.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.InviteeDetail
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppAvatar
import app.ui.components.ConfiguredText
import app.ui.components.appDivider
import app.util.DateFormatter

private class InviteRecordListContent(
    private val invitees: List<InviteeDetail>,
    private val colors: AppColors
) {
    @Composable
    fun ColumnScope.Content() {
        invitees.forEachIndexed { index, invitee ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spacing16, vertical = Dimens.spacing12),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing10)
            ) {
                AppAvatar(
                    uri = AppConfig.resolveUrl(invitee.avatarUrl),
                    size = 36.dp
                )
                // weight(1f) gives this column all the width left after the avatar and the date. A
                // long displayName is then cut to one ellipsized line instead of pushing the date
                // out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    ConfiguredText(
                        invitee.displayName,
                        style = AppTheme.type.captionStyle,
                        color = colors.primaryColor,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                    // The status is placed below the name inside the same weighted column, 2dp
                    // apart.
                    inviteStatus(invitee)
                }
                ConfiguredText(
                    DateFormatter.format(invitee.joinedAt),
                    style = AppTheme.type.bodyStyle,
                    color = colors.tertiaryColor
                )
            }
            // Dividers go only between rows. With three invitees, lastIndex is 2, so dividers
            // follow indices 0 and 1 and none follows the last row. A single invitee gets no
            // divider.
            if (index < invitees.lastIndex) {
                appDivider(Modifier.padding(horizontal = Dimens.spacing16))
            }
        }
    }
}
