/*
 * Lays out a row capped at a maximum page width and centered across the full available width. The
 * nullable parameters, when set, replace their non-null counterparts.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.theme.Dimens

@Composable
fun AppBarWidth(
    modifier: Modifier = Modifier,
    width: Dp = Dimens.maxWidth,
    vertical: Alignment.Vertical = Alignment.CenterVertically,
    horizontal: Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical? = null,
    horizontalArrangement: Arrangement.Horizontal? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    // A given leading lambda replaces content entirely, so content is then not drawn.
    val content = leading ?: content
    val vertical = verticalAlignment ?: vertical
    val horizontal = horizontalArrangement ?: horizontal
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.pageWidth(width).then(modifier),
            verticalAlignment = vertical,
            horizontalArrangement = horizontal,
            content = content,
        )
    }
}

/**
 * widthIn comes before fillMaxWidth, so the row fills up to the cap: with 900dp available and a
 * 600dp cap, the row is 600dp wide.
 */
fun Modifier.pageWidth(width: Dp = Dimens.maxWidth): Modifier =
    widthIn(max = width).fillMaxWidth()
