/*
 * Shows the current message of an AppMessageState as a centered pill that fades in and out, and
 * clears it two seconds after each show. The host reads message and serial from the state. The
 * timing effect restarts whenever either value changes. The state then clears the message only if
 * no newer show() has bumped the serial. LocalAppMessage throws when it is read without a provided
 * value. overlayPill draws the pill fill, and in dark theme it adds a border.
 */
package app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.LocalIsDark
import kotlinx.coroutines.delay

/** 遮罩颜色。 */
private val overlayColor = Color(0xFF14181F).copy(alpha = 0.92f)

/**
 * 默认值：未提供 [AppMessageHost] 时直接抛错，定位接线缺失。
 */
val LocalAppMessage: ProvidableCompositionLocal<AppMessageState> =
    staticCompositionLocalOf { error("LocalAppMessage 未提供：请在根 Composable 里包一层 AppMessageHost") }

/** 显示 [state] 的当前消息，并在 2 秒后自动清除。 */
@Composable
fun AppMessageHost(state: AppMessageState, modifier: Modifier = Modifier) {
    val message = state.message
    val serial = state.serial
    // Keying on serial restarts the wait even when the same text is shown twice. For example,
    // show("A") gives serial 1, and show("A") again at 0.5s gives serial 2, so that effect is
    // cancelled and the new one clears at 2.5s.
    LaunchedEffect(message, serial) {
        if (message != null) {
            delay(2000L)
            // Passes the serial captured by this run, so a message shown during the delay
            // survives.
            state.clearIfCurrent(serial)
        }
    }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Padding before overlayPill spaces the pill from its surroundings, and padding after
            // it pads the text inside the pill. The pill is at most 300dp wide and the text is cut
            // with an ellipsis after three lines.
            ConfiguredText(
                text = message.orEmpty(),
                modifier = Modifier
                    .padding(top = Dimens.spacing12, bottom = 96.dp)
                    .padding(horizontal = Dimens.spacing20)
                    .widthIn(max = 300.dp)
                    .overlayPill(RoundedCornerShape(Dimens.maxWidth999))
                    .padding(horizontal = Dimens.spacing16, vertical = Dimens.spacing10),
                color = Color.White,
                style = AppTheme.type.body,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** 覆盖层胶囊：深浅色共用 `overlayColor` 填充，深色再叠描边。 */
@Composable
fun Modifier.overlayPill(shape: Shape): Modifier {
    // In light theme the empty Modifier adds nothing, so only the fill is drawn.
    return background(overlayColor, shape)
        .then(if (LocalIsDark.current) Modifier.border(1.dp, AppTheme.colors.border, shape) else Modifier)
}
