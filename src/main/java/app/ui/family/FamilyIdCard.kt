/*
 * Renders the family number card: a centered label built from the raw family number, then a row
 * with a caption, the formatted number and a copy button. renderIdCard builds the copy callback,
 * remembered per clipboard, family and message state, and passes it down. The row helpers
 * therefore only lay out text and forward clicks. Text colors arrive as a parameter, while
 * typography and spacing come from AppTheme.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.FamilyInfo
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppMessageState
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.RenderButton

@Composable
internal fun ColumnScope.renderIdCard(
    familyInfo: FamilyInfo,
    colors: AppColors,
    clipboardManager: ClipboardManager,
    messageState: AppMessageState,
) {
    // renderLabel receives the unformatted familyNo at a fixed 128dp size, and renderIdLabel's
    // full-width Box centers it in the column.
    renderIdLabel(familyNo = familyInfo.familyNo, size = 128.dp)
    Spacer(modifier = Modifier.height(AppTheme.dimens.spacing12))
    // Copies the family number and confirms it with a message.
    val onCopy = remember(clipboardManager, familyInfo, messageState) {
        {
            // The clipboard receives the raw familyNo, not the formatFamilyNo text shown in the
            // row, so the pasted value can differ from what is displayed.
            clipboardManager.setText(AnnotatedString(familyInfo.familyNo))
            messageState.show("家庭编号已复制")
        }
    }
    renderIdValueRow(
        displayLabel = formatFamilyNo(familyInfo.familyNo),
        colors = colors,
        onCopy = onCopy,
    )
}

@Composable
private fun ColumnScope.renderIdLabel(familyNo: String, size: Dp) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        renderLabel(text = familyNo, size = size)
    }
}

@Composable
private fun ColumnScope.renderIdValueRow(
    displayLabel: String,
    colors: AppColors,
    onCopy: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        renderFamilyNoLabel(colors = colors)
        Spacer(modifier = Modifier.width(AppTheme.dimens.spacing12))
        // Weight 1f gives the number all the width left over after the caption, spacer and button,
        // which keeps the copy button at the row's end.
        renderDisplayLabel(
            displayLabel = displayLabel,
            colors = colors,
            modifier = Modifier.weight(1f),
        )
        renderCopyButton(onClick = onCopy)
    }
}

@Composable
private fun RowScope.renderFamilyNoLabel(colors: AppColors) {
    ConfiguredText(
        text = "家庭编号",
        color = colors.mutedText,
        style = AppTheme.type.title,
    )
}

@Composable
private fun RowScope.renderDisplayLabel(
    displayLabel: String,
    colors: AppColors,
    modifier: Modifier,
) {
    ConfiguredText(
        text = displayLabel,
        modifier = modifier,
        color = colors.primaryText,
        style = AppTheme.type.body,
    )
}

@Composable
private fun RowScope.renderCopyButton(onClick: () -> Unit) {
    // This tag identifies the copy button, and the share row's buttons use the same prefix with -2
    // and -3 suffixes.
    RenderButton(
        text = "复制",
        onClick = onClick,
        style = ButtonStyle.Outline,
        size = ButtonSize.Sm,
        tag = "family-screen.family-screen.button",
    )
}
