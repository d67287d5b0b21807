package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.Address
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIcons
import app.ui.components.BannerLevel
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.stateChip
import app.ui.components.tappable

@Composable
internal fun ShopAddressOption(address: Address, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill follows the rounded corners, and the border reuses
    // that shape; padding comes last so content sits inside the border.
    Row(
        Modifier.fillMaxWidth().tappable(onClick).clip(RoundedCornerShape(Dimens.spacing12Third)).background(if (selected) AppTheme.colors.selectedSurface else AppTheme.colors.surface).border(1.dp, if (selected) AppTheme.colors.accent else AppTheme.colors.border, RoundedCornerShape(Dimens.spacing12Third)).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ConfiguredIcon(if (selected) AppIcons.checkCircle else AppIcons.info, tint = if (selected) AppTheme.colors.accent else AppTheme.colors.textSecondary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Dimens.spacing8))
        // Weight takes the width left by the icon and chip, so long text wraps or ellipsizes
        // instead of pushing the chip out.
        Column(Modifier.weight(1f)) {
            ConfiguredText("${address.receiver}  ${address.phone}", style = AppTheme.type.body, color = AppTheme.colors.textPrimary)
            ConfiguredText(address.fullAddress, style = AppTheme.type.caption, color = AppTheme.colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The chip marks the default address whether or not it is selected.
        if (address.isDefault) stateChip("默认", BannerLevel.Brand, testTag = "shop-screens.shop-address-option.tag")
    }
}
