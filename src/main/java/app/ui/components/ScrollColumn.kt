/*
 * Lays out content in a vertically scrolling column that fills its height, with top padding set by
 * the caller and a fixed medium bottom padding. Optional spacing and horizontal padding adjust the
 * arrangement and modifier before the column is built.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

@Composable
fun ScrollColumn(
        modifier: Modifier = Modifier,
        topPadding: Dp = AppTheme.dimens.smallSpacing,
        verticalArrangement: Arrangement.Vertical = Arrangement.Top,
        horizontalPadding: Dp? = null,
        spacing: Dp? = null,
        content: @Composable ColumnScope.() -> Unit
) {
    // A non-null spacing overrides the given arrangement: spacing = 8.dp gives spacedBy(8.dp) even
    // if Center was passed.
    val verticalArrangement = if (spacing != null) Arrangement.spacedBy(spacing) else verticalArrangement
    // This padding is added before the sizing and scroll modifiers, so it sits outside the
    // scrolled area.
    val modifier = if (horizontalPadding != null) modifier.padding(horizontal = horizontalPadding) else modifier
    // The top and bottom padding come after verticalScroll, so they scroll with the content
    // instead of staying fixed.
    Column(
            modifier =
                    modifier.fillWidth()
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                    start = 0.dp,
                                    top = topPadding,
                                    end = 0.dp,
                                    bottom = AppTheme.dimens.mediumSpacing
                            ),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = Alignment.Start
    ) { content() }
}
