/*
 * Wraps ad content in a themed card with a dashed rounded border and an ad tag, and hosts a
 * platform native ad view inside Compose. AdBox places the tag by AdLayoutMode: Corner overlays it
 * at the top end after the content, Flow gives it its own right-aligned row above the content, and
 * Content adds no tag. NativeAdHost builds an AdHost once, passes it to the caller through
 * onReady, and leaves composition once the host reports a dismiss, destroying the view on release.
 */
package app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.model.LockedUiConstraints
import app.theme.AppTheme
import app.theme.Dimens
import reward.AdHost

@Composable
fun AdBox(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(Dimens.cardPadding),
    layoutMode: AdLayoutMode = AdLayoutMode.Corner,
    cornerRadius: Dp = Dimens.cardRadius,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    // Background and dashed border come before padding, so they cover the full box and the content
    // sits inset from the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(cornerRadius))
            .drawDashedBorder(colors.border, cornerRadius)
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (layoutMode == AdLayoutMode.Flow) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    AdTag()
                }
                Spacer(Modifier.height(Dimens.spacing6))
            }
            content()
        }
        // In Corner mode the tag is a later child of the Box, so it draws over the content's
        // top-right corner. The content must leave room for it there.
        if (layoutMode == AdLayoutMode.Corner) {
            AdTag(Modifier.align(Alignment.TopEnd))
        }
    }
}

@Composable
fun AdTag(modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    ConfiguredText(
        text = "广告",
        modifier = modifier
            .background(colors.badge, RoundedCornerShape(4.dp))
            .padding(horizontal = Dimens.spacing4),
        style = AppTheme.type.bodyStyle.copy(fontWeight = FontWeight.Normal),
        color = colors.textPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun NativeAdHost(
    onReady: (AdHost) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 96.dp,
    topPadding: Dp = 0.dp,
    onDismiss: () -> Unit = {}
) {
    // Remembered state: once it turns true, the early return drops the AndroidView from
    // composition, and onRelease then destroys the host.
    var dismissed by remember { mutableStateOf(false) }
    if (dismissed) {
        return
    }
    // Padding is applied before fillMaxWidth and heightIn, so minHeight limits the view itself and
    // the padding is added outside it.
    AndroidView(
        modifier = modifier
            // A bottom gap is only added when the host has a top padding.
            .padding(
                top = topPadding,
                bottom = if (topPadding > 0.dp) LockedUiConstraints.adSafeGapDp.dp else 0.dp
            )
            .fillMaxWidth()
            .heightIn(min = minHeight),
        factory = { context: Context ->
            AdHost(context).apply {
                // The state is set before the caller's onDismiss runs, so the next recomposition
                // removes the view even if that callback throws.
                setOnDismiss {
                    dismissed = true
                    onDismiss()
                }
                // This runs inside factory, so the caller gets the host once per view creation,
                // not on every recomposition.
                onReady(this)
            }
        },
        onRelease = { it.destroy() }
    )
}

/**
 * The stroke is drawn on the full bounds, so half of its 1dp width falls outside the box. The dash
 * and gap lengths of 4 are in pixels, not dp.
 */
private fun Modifier.drawDashedBorder(color: Color, cornerRadius: Dp): Modifier = drawBehind {
    drawRoundRect(
        color = color,
        size = size,
        cornerRadius = CornerRadius(cornerRadius.toPx()),
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f)
        )
    )
}

/** Where AdBox puts its ad tag: over the corner, on its own row above the content, or inside the content. */
enum class AdLayoutMode { Corner, Flow, Content }
