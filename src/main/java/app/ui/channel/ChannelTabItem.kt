/*
 * Renders a full-width row of two equal tabs that switch the channel screen between "渠道用户" (false)
 * and "我的返佣" (true). Each tab's highlight comes from state.isShowCommissions, while a tap only
 * passes that tab's Boolean to onSelect. The caller must update the state for the highlight to
 * move.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText
import components.tappable

/**
 * 渠道页导航 Tab
 */
internal class ChannelTabItem(
    private val state: ChannelState,
    private val selected: Boolean,
    private val onSelect: (Boolean) -> Unit,
) {

    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.renderTabs() {
        // Bottom padding is applied before background, so the surface colour covers only the area
        // above that padding.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = AppTheme.dimens.spacing32Alt)
                    .background(AppTheme.colors.surface),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // 渠道用户和我的返佣两个tab
            listOf(
                false to "渠道用户",
                true to "我的返佣",
            ).forEach { (isShowCommissions, label) ->
                val tabSelected = state.isShowCommissions == isShowCommissions
                // weight(1f) on both columns splits the row width evenly. Taps are enabled by the
                // constructor's selected flag, not by tabSelected, so when it is false neither tab
                // responds. Tapping the tab that is already highlighted still calls onSelect with
                // the same value. The indicator bar below stays in layout but is drawn transparent
                // when unselected, so both columns keep equal height.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .semantics { selected = tabSelected }
                            .tappable(
                                role = Role.Tab,
                                enabled = selected,
                            ) { onSelect(isShowCommissions) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // heightIn keeps the label area at least Dimens.minTouchTarget tall, even when
                    // the text is short.
                    Box(
                        modifier =
                            Modifier
                                .heightIn(min = Dimens.minTouchTarget)
                                .padding(horizontal = Dimens.spacing8),
                        contentAlignment = Alignment.Center,
                    ) {
                        val tabStyle = AppTheme.type.tab
                        // Only the colour depends on selection, and both tabs share one style, so
                        // switching tabs does not change the label's size.
                        ConfiguredText(
                            label,
                            color = if (tabSelected) AppTheme.colors.tabSelected else AppTheme.colors.tabUnselected,
                            style = tabStyle,
                        )
                    }

                    // 选中tab的指示条
                    Box(
                        modifier =
                            Modifier
                                .width(28.dp)
                                .height(3.dp)
                                .background(if (tabSelected) AppTheme.colors.tabIndicator else Color.Transparent),
                    )
                }
            }
        }
    }
}
