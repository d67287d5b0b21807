/*
 * Shows a bottom sheet that previews share text and offers three actions: send it through the
 * system share chooser, copy it to the clipboard, or cancel. A successful share and a copy both
 * close the sheet through onDismiss. A failed share leaves the sheet open and shows a message that
 * points to copying instead.
 */
package app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.theme.AppTheme

@Composable
fun PublicShareSheet(text: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val message = LocalAppMessage.current
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "分享"
    ) {
        Text(
            text = text,
            style = AppTheme.typography.body,
            color = AppTheme.colors.bodyText
        )
        AppSheetActions {
            PrimaryButton(
                text = "系统分享",
                onClick = {
                    val shared = runCatching {
                        // runCatching catches any exception thrown while building or starting the
                        // chooser, for example when no activity can take it. The sheet then stays
                        // open with the copy hint.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        context.startActivity(Intent.createChooser(send, "分享"))
                    }
                    if (shared.isSuccess) onDismiss()
                    if (shared.exceptionOrNull() != null) message.show("无法打开系统分享，请复制文案")
                }
            )
            PrimaryButton(
                text = "复制文案",
                style = ButtonStyle.Outline,
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("分享文案", text))
                    message.show("文案已复制")
                    onDismiss()
                }
            )
            PrimaryButton(
                text = "取消",
                style = ButtonStyle.Text,
                onClick = onDismiss
            )
        }
    }
}
