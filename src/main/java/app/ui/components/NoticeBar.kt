/*
 * Draws an inline banner with an icon, up to three lines of text, and an optional text-style
 * action button. All of its colors come from a single tone. The effective tone is chosen first,
 * and it picks a background for the row and a foreground shared by the default icon and the text.
 * The whole row becomes pressable only when onClick is given.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

/**
 * 行内条幅：在页面流内由父级决定生命周期，点击 / 操作由调用方注入。
 */
@Composable
fun NoticeBar(
    text: String,
    modifier: Modifier = Modifier,
    tone: Tone = Tone.Brand,
    icon: (@Composable () -> Unit)? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    level: Tone? = null,
    semanticTone: Tone? = null,
    onClick: (() -> Unit)? = null
) {
    // Shadows the tone parameter: level wins, then semanticTone, then tone. For example,
    // tone=Brand, level=null and semanticTone=Danger gives Danger.
    val tone = level ?: semanticTone ?: tone
    val colors = AppTheme.colors
    // Line and Muted share the muted colors. Having no else branch means a new Tone entry will not
    // compile until it is mapped here and below.
    val container = when (tone) {
        Tone.Brand -> colors.brandBackground
        Tone.Gold -> colors.goldBackground
        Tone.Warn -> colors.warnBackground
        Tone.Danger -> colors.dangerBackground
        Tone.Success -> colors.successBackground
        Tone.Line, Tone.Muted -> colors.mutedBackground
    }
    val content = when (tone) {
        Tone.Brand -> colors.brandForeground
        Tone.Gold -> colors.goldForeground
        Tone.Warn -> colors.warnForeground
        Tone.Danger -> colors.dangerForeground
        Tone.Success -> colors.successForeground
        Tone.Line, Tone.Muted -> colors.mutedForeground
    }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier)
            .background(container, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12)
    ) {
        if (icon != null) {
            icon()
        } else {
            // The row aligns children to Top, so the 2dp top padding shifts the default icon down
            // inside its 18dp box.
            ConfiguredIcon(
                name = AppIcons.info,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .padding(top = 2.dp),
                tint = content
            )
        }
        // weight(1f) gives the text all the remaining width, which keeps the action button at the
        // end.
        ConfiguredText(
            text = text,
            modifier = Modifier.weight(1f),
            color = content,
            style = AppTheme.type.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
        // The button needs both the label and the callback; if either is missing, nothing is
        // shown.
        if (actionText != null && onAction != null) {
            RenderButton(
                text = actionText,
                onClick = onAction,
                style = ButtonStyle.Text,
                size = ButtonSize.Xs
            )
        }
    }
}
