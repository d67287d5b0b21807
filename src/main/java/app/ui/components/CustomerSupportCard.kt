/*
 * Renders a customer-support section from a PlatformInfo: a card of up to three tappable rows
 * (WeChat, QQ group, phone) and, for WeChat with a QR code, a bottom sheet showing that code with
 * copy and save buttons. Rows are built as (title, icon, action) triples whose actions either copy
 * a value through copyToClipboard, open an https join link, or show the sheet. Saving runs from
 * the sheet button to the CreateDocument launcher, then to a coroutine that reloads the image
 * through Coil on the IO dispatcher and writes it as PNG to the chosen URI. The saving flag links
 * these steps: it is set before the launch and cleared on cancel, on failure or when done, and
 * while it is true the sheet cannot be dismissed and save cannot be pressed again.
 */
package app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.config.AppConfig
import app.data.model.PlatformInfo
import app.theme.AppTheme
import app.theme.Dimens
import coil.Coil
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CustomerSupportCard(support: PlatformInfo) {
    // A disabled config renders nothing at all, not even the section heading.
    if (!support.enabled) return
    val context = LocalContext.current
    val messageState = LocalAppMessage.current
    val scope = rememberCoroutineScope()
    // A channel's row shows when either of its two values is set, so a blank qqGroup with a
    // non-blank webUrl still gets a QQ row, which opens the link.
    val showQq = !support.qqGroup.isBlank() || !support.webUrl.isBlank()
    val showWechat = !support.wechat.isBlank() || !support.qrCode.isBlank()
    var sheetVisible by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Only ever incremented; it serves as a key that forces a fresh image request after a load
    // error.
    var retryCounter by remember { mutableIntStateOf(0) }
    // The callback receives the URI picked in the system create-document screen, or null when the
    // user backs out.
    val createImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        if (uri == null) {
            // Cancelling must clear saving, or the sheet would stay undismissable and the save
            // button disabled.
            saving = false
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            // Fetching and encoding run off the main thread, and runCatching turns any thrown
            // error (load failure, null stream, failed compress) into a plain false.
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    // The image is requested again here rather than taken from the sheet;
                    // allowHardware(false) keeps the decoded bitmap a software one whose pixels
                    // can be read for PNG encoding.
                    val request = ImageRequest.Builder(context)
                        .data(AppConfig.resolveUrl(support.qrCode))
                        .allowHardware(false)
                        .build()
                    // A non-success result is turned into an exception by error(), so it lands in
                    // the failure branch.
                    val result = Coil.imageLoader(context).execute(request) as? SuccessResult
                        ?: error("图片加载失败")
                    // openOutputStream may return null, and checkNotNull then throws.
                    val output = checkNotNull(context.contentResolver.openOutputStream(uri)) {
                        "无法保存图片"
                    }
                    // use closes the stream even if compress throws; check fails when compress
                    // returns false, and the quality 100 has no effect for lossless PNG.
                    output.use { stream ->
                        check(
                            result.drawable.toBitmap().compress(
                                Bitmap.CompressFormat.PNG,
                                100,
                                stream
                            )
                        )
                    }
                }.isSuccess
            }
            // This runs after withContext returns, back in the composition scope, so the state
            // write and the message happen there.
            saving = false
            messageState.show(if (saved) "二维码已保存" else "二维码保存失败，请重试")
        }
    }
    // The order of the adds sets the row order and decides which row gets first and last.
    val actions = buildList<Triple<String, ImageVector, () -> Unit>> {
        if (showWechat) add(Triple("微信客服", AppIcons.weChat) {
            // With a QR code the row opens the sheet; without one it just copies the WeChat ID.
            if (support.qrCode.isBlank()) {
                copyToClipboard(
                    context = context,
                    messageState = messageState,
                    label = "客服微信号",
                    text = support.wechat
                )
            } else {
                sheetVisible = true
            }
        })
        if (showQq) add(Triple("客服QQ群", AppIcons.users) {
            // Without a link the row copies the group number; with one it tries to open the link.
            if (support.webUrl.isBlank()) {
                copyToClipboard(
                    context = context,
                    messageState = messageState,
                    label = "QQ群号",
                    text = support.qqGroup
                )
            } else {
                // Any failure here, whether check rejecting a non-https scheme or startActivity
                // throwing when no app handles the intent, goes to onFailure.
                runCatching {
                    val uri = Uri.parse(support.webUrl)
                    // Only https join links are opened.
                    check(uri.scheme == "https")
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }.onFailure {
                    // The fallback copies the group number when there is one; otherwise only a
                    // message is shown.
                    if (!support.qqGroup.isBlank()) {
                        copyToClipboard(
                            context = context,
                            messageState = messageState,
                            label = "QQ群号",
                            text = support.qqGroup
                        )
                    } else {
                        messageState.show("暂时无法打开入群链接，请稍后重试")
                    }
                }
            }
        })
        // The phone row has no other action than copying the number.
        if (!support.phone.isBlank()) {
            add(Triple("客服电话", AppIcons.phone) {
                copyToClipboard(
                    context = context,
                    messageState = messageState,
                    label = "客服电话",
                    text = support.phone
                )
            })
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing32Alt),
        horizontalAlignment = Alignment.Start
    ) {
        SectionHead(title = "客服服务")
        AppCard {
            // The subtitle is chosen by matching the title string, so a title changed in the list
            // above but not here falls through to the phone branch.
            actions.forEachIndexed { index, (title, icon, action) ->
                AppListRow(
                    title = title,
                    subtitle = when (title) {
                        "微信客服" -> support.wechat.ifBlank { "查看客服二维码" }
                        "客服QQ群" -> support.qqGroup.ifBlank { "点击加入交流群" }
                        else -> support.phone
                    },
                    leadingIcon = icon,
                    first = index == 0,
                    last = index == actions.lastIndex,
                    onClick = action
                )
            }
        }
        if (sheetVisible) {
            AppBottomSheet(
                onDismiss = {
                    if (!saving) {
                        sheetVisible = false
                    }
                },
                dismissEnabled = !saving,
                title = "微信客服"
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing12)
                ) {
                    // A new retryCounter value restarts the image load.
                    key(support.qrCode, retryCounter) {
                        // Loading shows a spinner and an error shows a retry button inside the
                        // same square 240dp-max white box.
                        SubcomposeAsyncImage(
                            model = AppConfig.resolveUrl(support.qrCode),
                            contentDescription = "微信客服二维码",
                            modifier = Modifier
                                .widthIn(max = 240.dp)
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .background(Color.White),
                            loading = {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator()
                                }
                            },
                            error = {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Bumping retryCounter changes the key above, so the image
                                    // composable is recreated and loads from scratch.
                                    RenderButton(
                                        text = "图片加载失败，重试",
                                        style = ButtonStyle.Text,
                                        size = ButtonSize.Sm,
                                        onClick = { retryCounter += 1 }
                                    )
                                }
                            }
                        )
                    }
                    // The ID text and the copy button appear only when a WeChat ID exists; a
                    // QR-only config shows just the image and save.
                    if (!support.wechat.isBlank()) {
                        ConfiguredText(
                            text = support.wechat,
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.type.body
                        )
                    }
                }
                AppSheetActions {
                    AppButtonRow {
                        if (!support.wechat.isBlank()) {
                            RenderButton(
                                text = "复制微信号",
                                style = ButtonStyle.Outline,
                                size = ButtonSize.Lg,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    copyToClipboard(
                                        context = context,
                                        messageState = messageState,
                                        label = "客服微信号",
                                        text = support.wechat
                                    )
                                }
                            )
                        }
                        // The button shows progress and is disabled for as long as saving is true.
                        RenderButton(
                            text = if (saving) "保存中…" else "保存二维码",
                            size = ButtonSize.Lg,
                            loading = saving,
                            enabled = !saving,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                saving = true
                                runCatching {
                                    // The argument is only the suggested file name; launch can
                                    // throw when no app can handle the create-document request.
                                    createImageLauncher.launch("客服二维码.png")
                                }.onFailure {
                                    // Resetting here keeps the sheet usable after a launch that
                                    // never opened the picker.
                                    saving = false
                                    messageState.show("暂时无法保存图片，请稍后重试")
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used by every copy action: puts the text on the system clipboard under the given label and
 * confirms it with a message that names the label.
 */
private fun copyToClipboard(
    context: Context,
    messageState: AppMessageState,
    label: String,
    text: String
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    messageState.show("$label 已复制")
}
