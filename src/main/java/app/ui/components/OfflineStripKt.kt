/*
 * Draws a full-width offline notice at the top of the screen: a small tinted icon, then a single
 * line of text, then a faint divider. Colors, paddings and text style come from the app theme, and
 * the text can be overridden by the caller.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

/**
 * The default text applies when the caller passes none.
 */
@Composable
fun OfflineStrip(modifier: Modifier = Modifier, text: String = "网络不可用，请检查网络连接") {
    val colors = AppTheme.colors
    // The background is applied before the status-bar padding, so the strip's color also fills the
    // area behind the status bar.
    Column(modifier.fillMaxWidth().background(colors.offlineBackground()).statusBarsPadding()) {
        AppBarWidth(
            modifier = Modifier.padding(
                start = AppTheme.dimens.paddingStart(),
                top = Dimens.spacing8,
                end = AppTheme.dimens.paddingEnd(),
                bottom = Dimens.spacing8,
            ),
            leading = {
                Icon(
                    imageVector = AppIcons.instance.offline,
                    contentDescription = null,
                    tint = colors.offlineContent(),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(Dimens.spacing8))
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    color = colors.offlineContent(),
                    style = AppTheme.type.labelStyle().copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
        // The divider uses the theme's offline divider color at 35% opacity.
        appDivider(color = colors.offlineDivider().copy(alpha = 0.35f))
    }
}
