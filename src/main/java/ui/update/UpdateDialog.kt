/*
 * Renders an app-update prompt as a full-screen dialog driven by one UpdateState. The dialog
 * wrapper passes the state to the content, which shows the target version, any highlights, an
 * optional message, download progress and the action buttons. The phase sets the main button's
 * label through statusLabel, disables that button while downloading and picks the message tone.
 * The force flag hides the later button, blocks back-press dismissal and adds a notice. User
 * actions leave only through the onLater, onUpdate and onDismiss callbacks, and the only state
 * held here is the scroll position.
 */
package ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.AppTheme
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.RenderBlockButton
import app.ui.components.Tone
import app.ui.components.noticeBar
import app.update.UpdatePhase
import app.update.UpdateState

/**
 * Stateless body of the prompt, callable without the dialog wrapper; everything shown comes from
 * prompt, and both buttons only invoke the given callbacks.
 */
@Composable
fun UpdateContent(prompt: UpdateState, onLater: () -> Unit, onUpdate: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This inner column scrolls, so a long highlights list cannot push the buttons off screen;
        // its end padding uses sectionGap rather than pagePadding.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = AppTheme.dimens.pagePadding, top = AppTheme.dimens.pagePadding, end = AppTheme.dimens.sectionGap, bottom = AppTheme.dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemGap),
            horizontalAlignment = Alignment.Start
        ) {
            AppCard(contentPadding = PaddingValues(horizontal = AppTheme.dimens.cardPadding, vertical = 24.dp), testTag = "update-dialog.update-content.card") {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    ConfiguredIcon(block = AppIcons.download, contentDescription = null, modifier = Modifier.size(56.dp), tint = colors.brand)
                    Spacer(Modifier.height(16.dp))
                    ConfiguredText(text = "新的体验，准备好了。", style = AppTheme.type.title, color = colors.textPrimary, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    // Puts the installed version from AppConfig next to the version being offered.
                    ConfiguredText(text = "当前 ${app.config.AppConfig.versionName} · 即将升级 ${prompt.version.name}", style = AppTheme.type.body, color = colors.textSecondary, textAlign = TextAlign.Center)
                }
            }
            // The highlights card is left out entirely when the list is empty, rather than showing
            // just its heading.
            if (prompt.version.highlights.isNotEmpty()) AppCard(testTag = "update-dialog.update-content.card-2") {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    ConfiguredText(text = "这次更新", style = AppTheme.type.subtitle, color = colors.textPrimary)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        prompt.version.highlights.forEach { ConfiguredText(text = it, style = AppTheme.type.caption, color = colors.textSecondary) }
                    }
                }
            }
            // Shown only when a message is set; only the FAILED phase gets the Danger tone, and
            // every other phase uses Brand.
            prompt.message?.let { message ->
                noticeBar(message, tone = if (prompt.phase == UpdatePhase.FAILED) Tone.Danger else Tone.Brand)
            }
            if (prompt.phase == UpdatePhase.DOWNLOADING) {
                val total = prompt.totalBytes
                // A null or zero total would make the ratio meaningless, so those cases use the
                // indeterminate bar. With 3,000,000 of 12,000,000 bytes, progress is 0.25 and the
                // text reads 25%. coerceIn caps an overshoot at 100%, and toInt truncates, so
                // 0.999 shows 99%.
                if (total != null && total > 0L) {
                    val progress = (prompt.downloadedBytes.toFloat() / total).coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = colors.brand, trackColor = colors.track)
                    ConfiguredText(text = "已下载 ${(progress * 100).toInt()}%", style = AppTheme.type.body, color = colors.textSecondary)
                } else {
                    // Total size unknown: show an indeterminate bar
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = colors.brand, trackColor = colors.track)
                    ConfiguredText(text = "正在下载安装包…", style = AppTheme.type.body, color = colors.textSecondary)
                }
            }
            // The button is disabled while downloading, so repeated taps cannot start a second
            // download.
            RenderBlockButton(statusLabel(prompt.phase), onUpdate, enabled = prompt.phase != UpdatePhase.DOWNLOADING)
            // Without force, the user may postpone the update through onLater.
            if (!prompt.force) {
                RenderBlockButton("稍后再说", onLater, style = ButtonStyle.Quiet)
            }
            if (prompt.force) {
                noticeBar("当前版本需要更新后继续使用。更新不会清除你的账户记录。")
            }
        }
    }
}

/**
 * Wraps UpdateContent in a platform dialog whose dismissal rules depend on prompt.force.
 */
@Composable
fun UpdateDialog(prompt: UpdateState, onLater: () -> Unit, onDismiss: () -> Unit, onUpdate: () -> Unit) {
    // Dismissal is blocked twice when forced: the back press is turned off in properties, and
    // onDismissRequest also ignores the request. Outside taps never dismiss. The platform default
    // width is turned off so the content can fill the screen.
    Dialog(onDismissRequest = { if (!prompt.force) onDismiss() }, properties = DialogProperties(dismissOnBackPress = !prompt.force, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        UpdateContent(prompt = prompt, onLater = onLater, onUpdate = onUpdate)
    }
}

/**
 * Maps each phase to the main button label. The when has no else branch, so any new UpdatePhase
 * value needs its own label here before this compiles.
 */
fun statusLabel(phase: UpdatePhase) = when (phase) {
    UpdatePhase.READY -> "下载更新"
    UpdatePhase.DOWNLOADING -> "下载中…"
    UpdatePhase.PERMISSION -> "继续安装"
    UpdatePhase.INSTALLING -> "重新打开安装界面"
    UpdatePhase.FAILED -> "重试"
}
