/*
 * Renders the card shown once an invite code exists: a label, the code itself, a note that invite
 * links are not yet available, and buttons to copy and reload. Copy writes the code to the given
 * ClipboardManager as an AnnotatedString and then shows a confirmation through messageState.
 * Reload just forwards onReload. InviteCodeBlock is a smaller standalone variant that leaves
 * copying to the caller.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppMessageState
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.RenderBlockButton

private class InviteCodeCardContent(
    private val colors: AppColors,
    private val inviteCode: String,
    private val clipboardManager: ClipboardManager,
    private val messageState: AppMessageState,
    private val onReload: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        ConfiguredText("我的邀请码", style = AppTheme.type.headlineStyle, color = colors.secondaryColor)
        ConfiguredText(inviteCode, style = AppTheme.type.titleStyle, color = colors.primaryColor)
        ConfiguredText(
            text = "邀请链接暂未开通，可先复制邀请码给好友，在 App 内填写后关联。",
            color = colors.secondaryColor
        )
        RenderBlockButton("复制邀请码") {
            // The clipboard is written first, so the confirmation only appears after setText has
            // returned.
            clipboardManager.setText(AnnotatedString(inviteCode))
            messageState.show("已复制")
        }
        RenderBlockButton("重新加载", style = ButtonStyle.Quiet, onClick = onReload)
    }
}

/** A code with a copy button. */
@Composable
internal fun InviteCodeBlock(code: String, onCopy: (String) -> Unit) {
    ConfiguredText(code, style = AppTheme.type.titleStyle, color = AppTheme.colors.textPrimary)
    // The lambda captures code, so onCopy gets the same string this composition displays, not some
    // later value.
    RenderBlockButton("复制", onClick = { onCopy(code) }, style = ButtonStyle.Quiet)
}

