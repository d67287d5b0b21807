/*
 * Compose pieces for page states: a hairline divider whose look comes from the brand style, a
 * clamped progress bar, and empty, error and offline placeholders. ErrorState merges its alternate
 * parameter names and then renders through EmptyState. OfflineBanner hands its text and retry
 * callback to noticeBar with a warning tone. Colors, text styles and spacing are read from
 * AppTheme and Dimens during composition, so they follow the current theme.
 */
package app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.locals.AppLocals
import app.theme.AppTheme
import app.theme.Dimens

/** hairline 分隔线：按品牌配置的 divider_style 绘制实线、虚线（dashed）或不绘制（none）。 */
@Composable
fun AppDivider(modifier: Modifier = Modifier, color: Color = AppTheme.colors.divider) {
    val style = AppLocals.brandStyle.current.pageState.styleValue("divider_style")
    // Returning before the Canvas means a "none" divider takes no layout space at all, not even
    // the 1dp row.
    if (style == "none") return
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        drawDividerLine(color, style, this)
    }
}

/**
 * Any style other than "dashed", including an unknown or missing value, draws a solid line. Dashes
 * are 6dp on and 4dp off, converted at the current density; at density 2 that is 12px and 8px. The
 * line sits at half the canvas height.
 */
private fun drawDividerLine(color: Color, style: String, d: DrawScope) = with(d) {
    d.drawLine(
        color = color,
        start = Offset(0f, d.size.height / 2f),
        end = Offset(d.size.width, d.size.height / 2f),
        strokeWidth = 1.dp.toPx(),
        pathEffect = if (style == "dashed") PathEffect.dashPathEffect(
            floatArrayOf(6.dp.toPx(), 4.dp.toPx())
        ) else null
    )
}

/** 进度条：默认品牌渐变，thick 加高，solid 纯色填充，disabled 置灰。 */
@Composable
fun AppProgress(progress: Float, modifier: Modifier = Modifier, solid: Boolean = false, thick: Boolean = false, disabled: Boolean = false) {
    val colors = AppTheme.colors
    val dimens = Dimens
    // The bar height doubles as the height of both the track and the fill.
    val h = if (thick) dimens.spacing10 else dimens.spacing6
    val track = if (disabled) colors.disabledTrack else colors.track
    // fillBrush is null only in the disabled case; otherwise it is a flat solidFill or a
    // left-to-right gradient.
    val fillBrush = when {
        disabled -> null
        solid -> SolidColor(colors.solidFill)
        else -> Brush.horizontalGradient(listOf(colors.gradientStart, colors.gradientEnd))
    }
    Box(modifier = modifier
        .fillMaxWidth()
        .height(h)
        .background(track, RoundedCornerShape(22.dp))
    ) {
        // The fill width is a fraction of the track width, clamped to 0..1. For example, 0.35
        // fills 35%, 1.4 fills the whole track, and -0.2 gives a zero-width fill.
        Box(modifier = Modifier
            .fillMaxWidth(progress.coerceIn(0f, 1f))
            .height(h)
            .then(
                when {
                    // Disabled is checked first, so a disabled bar always uses disabledFill even
                    // though a brush would otherwise apply.
                    disabled -> Modifier.background(colors.disabledFill, RoundedCornerShape(22.dp))
                    fillBrush != null -> Modifier.background(fillBrush, RoundedCornerShape(22.dp))
                    else -> Modifier
                }
            )
        )
    }
}

/** 通用空状态：图标 + 标题 + 说明 + 操作按钮。 */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: ImageVector = AppIcons.box,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    message: String? = null,
    subtitle: String? = null,
) {
    // The description is the first non-null of description, message and subtitle. When all three
    // are null, the description text and its spacer are left out.
    val description = description ?: message ?: subtitle
    val colors = AppTheme.colors
    val dimens = Dimens
    val titleStyle = AppTheme.type.titleStyle
    val bodyStyle = AppTheme.type.bodyStyle
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(dimens.spacing88)
                .background(colors.emptyBackground, RoundedCornerShape(dimens.maxWidth999)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = colors.emptyIcon, modifier = Modifier.size(dimens.spacing36Wide))
        }
        Spacer(Modifier.height(dimens.spacing16))
        // The title is capped at two lines and the description at three, with an ellipsis on
        // overflow.
        Text(title, color = colors.titleText, style = titleStyle, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (description != null) {
            Spacer(Modifier.height(dimens.spacing6))
            Text(description, color = colors.subtitleText, style = bodyStyle, textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // The button and its spacer appear only when both a label and a callback are supplied.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(dimens.spacing16))
            appButton(
                label = actionLabel,
                onClick = onAction,
                modifier = Modifier.padding(horizontal = 8.dp),
                variant = ButtonStyle.Primary,
                size = ButtonSize.Md
            )
        }
    }
}

/** 加载失败：错误提示 + "重试"操作按钮。 */
@Composable
fun ErrorState(
    message: String? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
    title: String = "加载失败",
    // Other names callers give message and onRetry; the action is always "重试".
    error: String? = null,
    subtitle: String? = null,
    onAction: (() -> Unit)? = null,
    actionLabel: String? = null,
    icon: ImageVector = AppIcons.alert
) {
    // The fallback chain ends in fixed text, so EmptyState always receives a non-null description.
    val message = message ?: error ?: subtitle ?: "加载失败"
    // An onAction callback takes precedence over onRetry. Because onRetry defaults to a no-op, the
    // retry button always renders.
    val onRetry = onAction ?: onRetry
    // Arguments are positional and map to title, modifier, description, icon, actionLabel and
    // onAction, in that order.
    EmptyState(title, modifier, message, icon, "重试", onRetry)
}

/** 离线/缓存提示条：网络不可用但还展示着上次缓存时显示，带重试入口。 */
@Composable
fun OfflineBanner(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    message: String = "网络不可用，展示的是上次加载的内容"
) {
    // Passes the message, modifier, warning tone, offline icon, fixed retry label and callback to
    // noticeBar, in that order.
    noticeBar(message, modifier, Tone.Warn, BannerIcons.offline(), "重试", onRetry)
}
