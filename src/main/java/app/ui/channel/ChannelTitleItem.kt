/*
 * Renders the bold list heading with bottom spacing. It chooses the commission-details title when
 * channelState.isShowCommissions is true and the channel-users title otherwise, so the heading
 * follows whichever list the state currently shows.
 */
package app.ui.channel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText

/**
 * 返佣明细或渠道用户的列表标题
 */


class ChannelTitleItem(
    private val channelState: ChannelState,
) {

    @Composable
    fun LazyItemScope.renderTitle() {
        val title = if (channelState.isShowCommissions) "本人返佣明细" else "渠道用户"
        ConfiguredText(
            text = title,
            color = AppTheme.colors.textPrimary,
            style = AppTheme.type.title,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = Dimens.spacing12),
        )
    }
}
