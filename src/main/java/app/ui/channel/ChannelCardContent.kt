/*
 * Draws a channel card's body as two rows split by a divider. The first row is a header with an
 * icon, the profile name, a caption giving role, scope and member count, and an optional invite
 * button. The second row shows profile.paidAmount beside a points button. All input comes from
 * constructor values. The only write is the points button setting the shared pointsOpen state to
 * true, which leaves reading and resetting it to its owner. renderContent needs a ColumnScope
 * receiver, which ChannelCard supplies from AppCard's content.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.AppConfig
import app.model.ChannelProfile
import app.theme.AppTheme
import app.theme.applyAppTextStyle
import app.ui.components.AppIcons
import app.ui.components.AppIconButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.RenderButton
import app.ui.components.appDivider
import app.ui.components.coinDetailsModifier
import app.ui.components.formatLong
import app.ui.components.formatWanUnits

class ChannelCardContent(
    private val showInvite: Boolean,
    private val onInvite: () -> Unit,
    private val inviteEnabled: Boolean,
    private val profile: ChannelProfile,
    private val allChannels: Boolean,
    private val pointsOpen: MutableState<Boolean>,
) {
    /**
     * This only ever sets true. A tap while the value is already true leaves it unchanged.
     */
    private fun showPointsDialog(state: MutableState<Boolean>) {
        state.value = true
    }

    @Composable
    fun ColumnScope.renderContent() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing8),
        ) {
            IconTile(
                icon = AppIcons.users,
                size = 32.dp,
            )
            // weight(1f) gives this text column the width left after the icon and any invite
            // button, which pushes the button to the row's end.
            Column(Modifier.weight(1f)) {
                ConfiguredText(
                    text = profile.name,
                    color = AppTheme.colors.primaryText,
                    fontWeight = FontWeight.Bold,
                    style = AppTheme.type.titleStyle,
                )
                // The caption joins the role label from toMemberRoleLabel, one of two scope labels
                // picked by allChannels, and memberCount. For example, allChannels false with 12
                // members gives the role label, a dot, the second scope label and 12.
                ConfiguredText(
                    text = "${profile.role.toMemberRoleLabel()} · ${if (allChannels) "全渠道" else "本人下属"} ${profile.memberCount} 人",
                    color = AppTheme.colors.secondaryText,
                    style = AppTheme.type.captionStyle,
                )
            }
            // When showInvite is false, the button is left out entirely rather than disabled, so
            // inviteEnabled only matters while it is shown.
            if (showInvite) {
                AppIconButton(
                    icon = AppIcons.share,
                    contentDescription = "邀请好友",
                    onClick = onInvite,
                    enabled = inviteEnabled,
                )
            }
        }
        appDivider()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing12),
        ) {
            Column(Modifier.weight(1f)) {
                ConfiguredText(
                    text = "已发返佣（${AppConfig.brandName}）",
                    color = AppTheme.colors.secondaryText,
                    style = AppTheme.type.captionStyle,
                )
                // The visible text uses the formatWanUnits form. The accessibility description
                // uses the formatLong form plus AppConfig.brandName. The channel-paid tag lets
                // tests find this text.
                ConfiguredText(
                    text = formatWanUnits(profile.paidAmount),
                    modifier = Modifier.fillMaxWidth().coinDetailsModifier(
                        contentDescription = "已发返佣 ${formatLong(profile.paidAmount)} ${AppConfig.brandName}",
                    ).testTag("channel-paid"),
                    color = AppTheme.colors.primaryText,
                    style = applyAppTextStyle(AppTheme.type.bodyStyle).copy(fontSize = 20.sp, lineHeight = 28.sp),
                )
            }
            // This button shares inviteEnabled with the invite button, so a false value disables
            // both. Its click sets pointsOpen through showPointsDialog.
            RenderButton(
                text = "本人点数",
                modifier = Modifier.testTag("channel-points"),
                style = ButtonStyle.Text,
                size = ButtonSize.Sm,
                onClick = { showPointsDialog(pointsOpen) },
                enabled = inviteEnabled,
            )
        }
    }

}
