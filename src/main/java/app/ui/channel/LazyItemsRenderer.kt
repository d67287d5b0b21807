/*
 * Renders the commission at a lazy-list index as a padded card whose content is a
 * ChannelRowContent for that commission.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.ChannelCommission
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard

class LazyItemsRenderer(
    private val commissions: List<ChannelCommission>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val commission = commissions[index]
        // Bottom padding from the theme's card spacing separates consecutive cards, and the 8
        // spacing spaces out the row's lines.
        AppCard(
            modifier = Modifier.padding(
                bottom = AppTheme.dimens.cardSpacing()
            ),
            contentPadding = PaddingValues(Dimens.spacing12),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            content = { ChannelRowContent(commission)(this) }
        )
    }
}
