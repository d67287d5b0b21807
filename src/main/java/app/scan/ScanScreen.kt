/*
 * Renders a QR scanning screen that sends decoded text back to the caller through callbacks. The
 * text can come from the live back camera, from a picked album image, or from an eight-digit
 * number typed by hand. All screen data is read from ScanState and flows one way: the screen
 * reports events, and the owner changes the state. While no peek, peek load or result is showing,
 * CameraX frames are analysed by taking the luminance plane and decoding it with ZXing, then
 * retrying on an inverted copy. Album images are downsampled on the IO dispatcher and sent through
 * the same decode helper. Bottom sheets for the raw result and for joining a family are driven by
 * state.result and state.peek.
 */
package app.scan

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import app.model.FamilyPeek
import app.ui.components.AppBottomSheet
import app.ui.components.AppBottomSheetActions
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppTextField
import app.ui.components.BannerLevel
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.CardStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.appClickable
import app.ui.components.pressScale
import app.locals.LocalBrandStyle
import app.theme.AppTheme
import app.theme.AppTheme2
import app.theme.Dimens
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the manual-entry sheet flag and the typed digits are local, and both survive configuration
 * changes. Everything else is read from state and reported through the callbacks. The effect keys
 * on the message value, so the owner has to clear it after onConsumeMessage; otherwise an
 * identical later message would not show again.
 */
@Composable
fun ScanScreen(
    state: ScanState,
    onCameraPermission: (Boolean) -> Unit,
    onCode: (String) -> Unit,
    onAlbumCode: (String) -> Unit,
    onRetryPeek: () -> Unit,
    onDismissPeek: () -> Unit,
    onConfirmJoin: () -> Unit,
    onJoined: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val appMessage = LocalAppMessage.current
    // Restarts whenever the message changes. A non-null message is shown once and then reported as
    // consumed; null does nothing.
    LaunchedEffect(state.message) {
        state.message?.let {
            appMessage.show(it)
            onConsumeMessage()
        }
    }
    // Runs on each change of joined. Only a true value shows the confirmation and hands control
    // back through onJoined.
    LaunchedEffect(state.joined) {
        if (state.joined) {
            appMessage.show("已加入家庭")
            onJoined()
        }
    }

    // Checked once, when the composable enters composition. Later grant changes only reach the
    // screen through state.cameraGranted, set by the launcher callback or the resume observer.
    val hasCamera = remember {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onCameraPermission(granted)
    }

    // Runs once. It prompts only when the state holds no answer yet and the system check failed,
    // so a user who has already granted the permission never sees the dialog.
    LaunchedEffect(Unit) {
        if (state.cameraGranted == null && !hasCamera) {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    // Once the state holds an answer, that answer wins; before that, the initial system check
    // decides. Example: hasCamera false and cameraGranted null gives the permission hints; after
    // the launcher reports true, the preview appears.
    val cameraReady = state.cameraGranted ?: hasCamera

    // Re-check the permission on resume, e.g. after returning from the system settings.
    val currentOnCameraPermission by rememberUpdatedState(onCameraPermission)
    // The observer is created once per lifecycle owner. These updated-state holders let it read
    // the latest callback and grant value without being registered again.
    val currentCameraGranted by rememberUpdatedState(state.cameraGranted)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && (currentCameraGranted != null || hasCamera)) {
                currentOnCameraPermission(
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves keeps a stale screen
        // from reporting permission changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Returns a lambda that opens the system image picker. Any code decoded from the chosen image
    // arrives later through onAlbumCode.
    val openAlbum = rememberAlbumPicker(onAlbumCode)
    val showManualInput = rememberSaveable { mutableStateOf(false) }
    var manualCode by rememberSaveable { mutableStateOf("") }

    // The camera preview is drawn first, so the nav bar, frame and hints lie on top of it.
    Box(modifier = modifier.fillMaxSize().background(ScanBackground)) {
        if (cameraReady) {
            // The preview is disabled while any result, peek or peek load is present. This unbinds
            // the camera, so no further codes are reported while the user decides.
            ScanCameraPreview(
                enabled = state.peek == null && !state.peekLoading && state.result == null,
                onCode = onCode,
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The scan background is dark: the header takes the brand style's dark-mode colours.
            AppTheme2(darkTheme = true, brandStyle = LocalBrandStyle.current) { AppNavBar(title = "扫一扫", onBack = onBack) }
            // The weight gives this box all the height below the nav bar, so the frame is centred
            // in what is left of the screen.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = Dimens.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When the camera is unavailable, the corners use the dimmer hint tint instead
                    // of white.
                    ScanFrame(highlighted = !cameraReady)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        if (cameraReady) {
                            ConfiguredText(if (state.peekLoading) "正在读取家庭信息…" else "将二维码放入框内", color = Color.White, textAlign = TextAlign.Center, style = AppTheme.type.body)
                            Spacer(Modifier.height(Dimens.spacing)); ConfiguredText("支持家庭码、邀请码、网页链接和文本；识别后确认操作。", color = ScanHint, textAlign = TextAlign.Center, style = AppTheme.type.caption)
                        } else {
                            ConfiguredText("没拿到相机权限，可以先用相册里的二维码图片", color = Color.White, textAlign = TextAlign.Center, style = AppTheme.type.body)
                            Spacer(Modifier.height(Dimens.spacing)); ConfiguredText("权限只用于扫码，不会拍摄或上传任何画面。", color = ScanHint, textAlign = TextAlign.Center, style = AppTheme.type.caption)
                            Spacer(Modifier.height(Dimens.spacing3)); AppButton("去设置", onClick = { context.openSettingsAction() }, variant = ButtonVariant.Overlay, size = ButtonSize.Sm, testTag = "scan-screen.scan-screen.button")
                            Spacer(Modifier.height(8.dp)); AppButton("手动输入家庭编号", onClick = { showManualInput.value = true }, variant = ButtonVariant.Overlay, size = ButtonSize.Sm, testTag = "scan-screen.scan-screen.button-2")
                        }
                    }
                    ScanAlbumButton(onOpenAlbum = openAlbum)
                }
            }
        }
    }

    if (showManualInput.value) {
        AppBottomSheet(
            onDismiss = { showManualInput.value = false },
            title = "输入家庭编号",
            testTag = "scan-screen.scan-screen.sheet",
        ) {
            // Input is filtered to digits and capped at eight. For example, pasting "12a34 5678 9"
            // leaves "12345678". Shorter entries are kept as typed.
            AppTextField(
                value = manualCode,
                onValueChange = { input ->
                    manualCode = input.filter { it.isDigit() }.take(8)
                },
                placeholder = "8 位家庭编号",
                label = "家庭编号",
                keyboardType = KeyboardType.Number,
                testTag = "scan-screen.scan-screen.input",
            )
            AppBottomSheetActions {
                // The sheet closes first, and then the digits go through onCode, the same path as
                // a camera scan. The button is disabled when the field is empty or a peek is
                // loading; partial lengths are not rejected here.
                AppButton(
                    "确认",
                    onClick = {
                        showManualInput.value = false
                        onCode(manualCode)
                    },
                    disabled = manualCode.isEmpty() || state.peekLoading,
                )
            }
        }
    }

    state.result?.let { result ->
        val uri = Uri.parse(result)
        val web = uri.scheme?.lowercase() in setOf("http", "https") &&
            uri.host.isNullOrBlank().not() &&
            uri.userInfo == null
        // Matches exactly six ASCII digits. Such a string has no scheme, so it can never also be
        // web. An eight-digit family number matches neither test and is shown as plain content.
        val invite = result.matches(Regex("^[0-9]{6}$"))
        AppBottomSheet(
            onDismiss = onDismissPeek,
            title = when {
                invite -> "邀请码"
                web -> "网页链接"
                else -> "二维码内容"
            },
            testTag = "scan-screen.scan-screen.sheet-2",
        ) {
            ConfiguredText(result, color = colors.textPrimary, maxLines = 8, overflow = TextOverflow.Ellipsis, style = AppTheme.type.title)
            if (invite) {
                Spacer(Modifier.height(Dimens.spacing))
                ConfiguredText("复制后可在新人奖励页填写。", color = colors.textSecondary, style = AppTheme.type.caption)
            }
            AppBottomSheetActions {
                // If no app can open the link, the failure is swallowed. The sheet is dismissed
                // either way.
                if (web) {
                    AppButton(
                        "打开链接",
                        onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                            onDismissPeek()
                        },
                    )
                } else {
                    // If the clipboard service is unavailable, the safe call skips the copy. The
                    // sheet still closes.
                    AppButton(
                        "复制",
                        onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText(null, result))
                            appMessage.show("已复制")
                            onDismissPeek()
                        },
                    )
                }
            }
        }
    }

    // Shown whenever a peek exists. Loading, error and joining flags are passed through, so the
    // sheet stays open across retries and the join request.
    state.peek?.let { peek ->
        JoinFamilyScreen(
            peek = peek,
            loading = state.peekLoading,
            error = state.peekError,
            joining = state.judging,
            onRetry = onRetryPeek,
            onDismiss = onDismissPeek,
            onConfirm = onConfirmJoin,
        )
    }
}

/**
 * Picks one body in priority order: loading first, then error, then a joinable family, then a
 * refusal. The sheet cannot be dismissed while a join is in flight.
 */
@Composable
private fun JoinFamilyScreen(
    peek: FamilyPeek,
    loading: Boolean,
    error: String?,
    joining: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = AppTheme.colors
    val family = peek.family
    // Both the guarded onDismiss and dismissible block closing during joining, so an active join
    // cannot be abandoned from outside the sheet. The title falls back to a generic label when the
    // peek carries no family.
    AppBottomSheet(
        onDismiss = { if (!joining) onDismiss() },
        dismissible = !joining,
        title = family?.let { "加入「${it.name}」？" } ?: "识别结果",
        testTag = "scan-screen.join-family-screen.sheet",
    ) {
        // Order matters. Loading hides any stale error, and an error is shown before the family is
        // examined.
        when {
            loading -> ConfiguredText("正在读取家庭信息…", color = colors.textSecondary, style = AppTheme.type.caption)
            error != null -> {
                NoticeBar(error, level = BannerLevel.Warn)
                AppBottomSheetActions {
                    AppButton("重试", onClick = onRetry)
                    AppButton("关闭", onClick = onDismiss)
                }
            }
            // Both conditions are needed. A family that is present but cannot be joined falls to
            // the else branch, which shows peek.message or a default notice.
            family != null && peek.canJoin -> {
                ConfiguredText(
                    "二维码里就是这个家庭的编号：" + family.familyNo.formatFamilyCode() +
                        "。扫码即加入、不经过家主审批——这一下点下去，你那个「团位」就占了。",
                    color = colors.textSecondary,
                    style = AppTheme.type.caption,
                )
                Spacer(Modifier.height(Dimens.spacing3))
                AppCard(style = CardStyle.Flat, testTag = "scan-screen.join-family-screen.card") {
                    ConfiguredText(family.name, color = colors.textPrimary, style = AppTheme.type.title)
                    ConfiguredText("编号 ${family.familyNo.formatFamilyCode()}", color = colors.textSecondary, style = AppTheme.type.caption)
                }
                Spacer(Modifier.height(Dimens.spacing3))
                ConfiguredText(
                    "生效后，成员的符合口径的收入会按后台配置的比例自动转入家庭账户；一人只能加入一个家庭，退出后可再加其他家庭，已转入家庭的金额不退回。",
                    color = colors.textTertiary,
                    style = AppTheme.type.footnote,
                )
                AppBottomSheetActions {
                    AppButton("取消", onClick = onDismiss, disabled = joining)
                    AppButton(
                        text = "确认加入",
                        onClick = onConfirm,
                        disabled = joining,
                        loading = joining,
                    )
                }
            }
            else -> {
                NoticeBar(peek.message ?: "暂时加不进这个家庭", level = BannerLevel.Warn)
                // The reason is compared as an exact string. Only this code adds the hint about
                // leaving the current family first.
                if (peek.reason == "already_in_family") {
                    Spacer(Modifier.height(Dimens.spacing))
                    ConfiguredText("要换家庭的话，先在「家庭计划」里退出当前家庭。", color = colors.textTertiary, style = AppTheme.type.footnote)
                }
                AppBottomSheetActions {
                    AppButton("知道了", onClick = onDismiss)
                }
            }
        }
    }
}

@Composable
private fun ScanAlbumButton(onOpenAlbum: () -> Unit) {
    // The padding is applied inside the click and press modifiers, so the tappable area extends
    // beyond the icon and label.
    Column(
        modifier = Modifier.appClickable(onClick = onOpenAlbum).pressScale().padding(Dimens.spacing),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing1),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConfiguredIcon(AppIcons.Photo, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
        ConfiguredText("相册", color = Color.White, style = AppTheme.type.caption)
    }
}

/**
 * Binds a back-camera preview and a frame analyser to the lifecycle owner whenever the PreviewView
 * exists and enabled is true. It unbinds them again when either condition changes or the
 * composable leaves.
 */
@Composable
private fun ScanCameraPreview(
    enabled: Boolean,
    onCode: (String) -> Unit,
) {
    val context = LocalContext.current
    val appMessage = LocalAppMessage.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the view made by the AndroidView factory. Writing it to state recomposes, which starts
    // the binding effect once the view exists.
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    // One thread decodes frames in order. It is shut down only when this composable leaves
    // composition, not when the camera is unbound.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val currentOnCode by rememberUpdatedState(onCode)
    DisposableEffect(Unit) { onDispose { analysisExecutor.shutdown() } }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            PreviewView(ctx).apply {
                // FILL_CENTER crops the feed to fill the screen. COMPATIBLE mode makes PreviewView
                // use a TextureView.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            }.also { previewView.value = it }
        },
    )
    // Keyed on the view and enabled. Switching enabled to false runs onDispose and unbinds the
    // camera; switching it back to true binds it again.
    DisposableEffect(previewView.value, enabled) {
        val view = previewView.value
        if (view == null || !enabled) {
            onDispose { }
        } else {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The flag guards both a provider callback that arrives after disposal and a decoded
            // code that reaches the main thread after disposal.
            var disposed = false
            providerFuture.addListener(
                {
                    if (disposed) return@addListener
                    // If the provider future fails, the user is told to use the album and nothing
                    // is bound.
                    val provider = runCatching { providerFuture.get() }.getOrElse {
                        appMessage.show("相机无法使用，请从相册选择二维码")
                        return@addListener
                    }
                    // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running,
                    // so the analyser always works on the newest frame.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analysisExecutor) { image ->
                        try {
                            val py = image.planes.firstOrNull() ?: return@setAnalyzer
                            val buffer = py.buffer
                            // Copy the luminance (Y) plane into a tightly packed array.
                            val bytes = ByteArray(image.width * image.height)
                            val cursor = buffer.position()
                            for (y in 0 until image.height) {
                                for (x in 0 until image.width) {
                                    val index = image.width * y + x
                                    val byte = buffer.get(py.rowStride * y + cursor + py.pixelStride * x)
                                    bytes[index] = byte
                                }
                            }
                            // The crop covers the whole frame, with no horizontal mirroring.
                            val ysource = PlanarYUVLuminanceSource(
                                bytes,
                                image.width,
                                image.height,
                                0,
                                0,
                                image.width,
                                image.height,
                                false,
                            )
                            // Retry with inverted luminance for light-on-dark codes.
                            val code = decodeQrText(BinaryBitmap(HybridBinarizer(ysource)))
                                ?: decodeQrText(BinaryBitmap(HybridBinarizer(ysource.invert())))
                            // Codes are delivered on the main thread. Consecutive frames can
                            // decode the same code, so onCode may run more than once before the
                            // owner's state change disables the preview.
                            if (code != null) {
                                ContextCompat.getMainExecutor(context).execute {
                                    if (!disposed) {
                                        currentOnCode(code)
                                    }
                                }
                            }
                        } finally {
                            // Closing each image hands the buffer back to CameraX. If an image
                            // were left open, the analyser would receive no further frames.
                            image.close()
                        }
                    }
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(view.surfaceProvider)
                    runCatching {
                        // Clearing earlier bindings first leaves only this preview and analysis
                        // bound to the process-wide provider.
                        provider.unbindAll()
                        provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            analysis,
                        )
                    }.onFailure {
                        // A bind failure, such as no back camera, produces the same album hint as
                        // a provider failure.
                        appMessage.show("相机无法使用，请从相册选择二维码")
                    }
                },
                ContextCompat.getMainExecutor(context),
            )
            onDispose {
                disposed = true
                // Unbinding is wrapped in runCatching, so disposal does not throw if the provider
                // failed.
                runCatching { providerFuture.get().unbindAll() }
            }
        }
    }
}

@Composable
private fun rememberAlbumPicker(onAlbumCode: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // Decoding runs off the main thread. When no QR code is found or the image cannot
                // be read, the result is null and onAlbumCode is never called.
                withContext(Dispatchers.IO) { readQrFromUri(context, uri) }?.let(onAlbumCode)
            }
        }
    }
    // The request is limited to images, since only bitmaps can be decoded.
    return { picker.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}

/**
 * Draws a 220 dp square with four corner marks and a thin horizontal line across the centre in the
 * theme's primary colour.
 */
@Composable
private fun ScanFrame(highlighted: Boolean) {
    val tint = if (highlighted) ScanHint else Color.White
    Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.TopStart) {
        CornerMark(Alignment.TopStart, tint)
        CornerMark(Alignment.TopEnd, tint)
        CornerMark(Alignment.BottomStart, tint)
        CornerMark(Alignment.BottomEnd, tint)
        Box(modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.92f).height(2.dp).background(AppTheme.colors.primary))
    }
}

/**
 * Builds an L from one vertical and one horizontal bar, each the full 32 dp long. For TopEnd, the
 * vertical bar sits at CenterEnd and the horizontal bar at TopCenter, forming a ┐.
 */
@Composable
private fun BoxScope.CornerMark(alignment: Alignment, color: Color) {
    val size = 32.dp
    val strokeW = 3.dp
    val isTop = alignment == Alignment.TopStart || alignment == Alignment.TopEnd
    val isStart = alignment == Alignment.TopStart || alignment == Alignment.BottomStart
    Box(Modifier.align(alignment).size(size)) {
        Box(
            Modifier
                .align(if (isStart) Alignment.CenterStart else Alignment.CenterEnd)
                .width(strokeW).height(size).background(color),
        )
        Box(
            Modifier
                .align(if (isTop) Alignment.TopCenter else Alignment.BottomCenter)
                .width(size).height(strokeW).background(color),
        )
    }
}

/**
 * A new reader is made on each call and limited to QR codes, with extra effort enabled. Any
 * exception, including a not-found result, becomes null, which tells callers to retry or give up.
 */
private fun decodeQrText(bitmap: BinaryBitmap): String? {
    return try {
        val reader = MultiFormatReader()
        reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
        reader.decodeWithState(bitmap).text
    } catch (e: Exception) {
        null
    }
}

/**
 * Opens this app's system details page. NEW_TASK allows the start from a non-activity context, and
 * a missing handler is ignored.
 */
private fun Context.openSettingsAction() {
    val intent = android.content.Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        android.net.Uri.fromParts("package", packageName, null),
    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { startActivity(intent) }
}

/**
 * Groups an eight-character number as four plus four, so "12345678" becomes "1234 5678". Any other
 * length is returned unchanged.
 */
private fun String.formatFamilyCode(): String = if (length == 8) "${take(4)} ${takeLast(4)}" else this

/**
 * Decodes in two passes. The first pass reads only the dimensions to choose a power-of-two sample
 * size; the second decodes the pixels, which are then scaled to at most 1600 px and scanned
 * normally and then inverted.
 */
private fun readQrFromUri(context: Context, uri: Uri): String? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // A missing stream or undecodable image leaves both sizes at zero or below, so null is
    // returned.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    val opts = BitmapFactory.Options().apply {
        inSampleSize = 1
        // Doubles the sample size until the longer side fits within 3200 px. For a 6000x4000
        // image, 6000 exceeds the limit, so the size becomes 2, and 3000 fits.
        while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 3200) {
            inSampleSize *= 2
        }
    }
    val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        ?: return null
    // Continuing that example, a 3000x2000 bitmap gives a ratio of 1600/3000, about 0.533, so it
    // is scaled to 1600x1066.
    val small = decoded.scaleBitmap(1600)
    return try {
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        val source = RGBLuminanceSource(small.width, small.height, pixels)
        decodeQrText(BinaryBitmap(HybridBinarizer(source)))
            ?: decodeQrText(BinaryBitmap(HybridBinarizer(source.invert())))
    } finally {
        // The scaled copy is recycled only when it is a separate bitmap, because scaleBitmap
        // returns the same instance when no scaling is needed. The decoded bitmap is always
        // recycled.
        if (small !== decoded) small.recycle()
        decoded.recycle()
    }
}

/**
 * Keeps the aspect ratio by scaling both sides with one ratio. Each side is clamped to at least 1
 * px so that very thin images still yield a valid bitmap.
 */
private fun Bitmap.scaleBitmap(maxSide: Int): Bitmap {
    val large = max(width, height)
    if (large <= maxSide) return this
    val ratio = maxSide.toFloat() / large
    val nw = (width * ratio).toInt().coerceAtLeast(1)
    val nh = (height * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, nw, nh, true)
}

/**
 * Dark backdrop drawn behind both the camera preview and the overlay.
 */
private val ScanBackground = Color(0xFF10141B)
/**
 * Translucent white used for secondary hint text and for the dimmed frame corners.
 */
private val ScanHint = Color(0xB8FFFFFF)
