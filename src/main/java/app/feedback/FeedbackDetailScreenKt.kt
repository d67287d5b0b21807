/*
 * Renders a feedback ticket's detail page: a nav bar, then a loading skeleton, a not-found empty
 * state, an error state, or a refreshable list holding the ticket header, every message bubble and
 * a composer for a follow-up note. The caller owns the loaded data and the send and upload work
 * through FeedbackDetailState and the callbacks. The screen owns the draft text, the uploaded
 * image strings, an upload flag and which message image is open in the full-screen viewer. A
 * picked image is uploaded through onUploadShot and the returned string is added to the draft, and
 * sending passes the text and that list to onSend. A send failure comes back as state.sendError,
 * which is shown once and then consumed, while success comes back as a rising state.sentTick that
 * clears the draft and calls onSubmitted.
 */
package app.feedback

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.rememberAsyncImagePainter
import kotlinx.coroutines.launch
import app.config.AppConfig
import app.model.AttachmentItem
import app.model.FeedbackTicketDetail
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.Icon
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.StateChip
import app.ui.components.Text
import app.ui.components.TextArea
import app.ui.components.pageWidth
import app.ui.components.tappable
import app.util.DateFormatter

/**
 * Top-level screen. onSubmitted defaults to onBack, so after a successful send the screen
 * navigates back unless the caller supplies another action.
 */
@Composable
fun FeedbackDetailScreen(

    state: FeedbackDetailState,

    onSend: (String, List<String>) -> Unit,

    onUploadShot: suspend (Uri) -> String,

    onConsumeSendError: () -> Unit,

    onRetry: () -> Unit,

    onBack: () -> Unit,

    modifier: Modifier = Modifier,

    onSubmitted: () -> Unit = onBack,

) {

    // Shared message host, used for send errors and for upload failures.
    val appMessage = LocalAppMessage.current

    // Upload coroutines run in this composition-bound scope, so they are cancelled when the screen
    // leaves composition, which is why cancellation is not reported as a failure below.
    val scope = rememberCoroutineScope()

    val listState = rememberLazyListState()

    // Saveable so the draft text survives configuration changes.
    var text by rememberSaveable { mutableStateOf("") }

    // Holds the strings returned by onUploadShot, not the picked Uris, and these are what onSend
    // receives; the limit of three is enforced both in the picker callback and by the Composer
    // button.
    var images by rememberSaveable { mutableStateOf(emptyList<String>()) }

    // Plain remember, so it starts as false again after recreation; it allows only one upload at a
    // time.
    var uploading by remember { mutableStateOf(false) }

    // The message whose thumbnail was tapped, plus that thumbnail's index; non-null shows
    // MessageImageViewer, and null hides it.
    var viewer by remember { mutableStateOf<Pair<AttachmentItem, Int>?>(null) }

    // 发送失败时提示，并消费该错误。

    LaunchedEffect(state.sendError) {

        // Keyed on the error value, so the effect restarts only when sendError changes; the same
        // value arriving again without first being cleared would not show again, hence the consume
        // call after showing.
        state.sendError?.let {

            appMessage.show(it)

            onConsumeSendError()

        }

    }

    // 发送成功后清空输入框（仅处理新递增的成功信号，

    // 不把停留在旧值上的陈旧成功误判为“这次发送成功”）。

    var sentSeenTick by remember { mutableIntStateOf(0) }

    // sentSeenTick remembers the last success already handled. For example, seen 1 and the state
    // rises to 2: the draft clears once and onSubmitted runs; later recompositions with 2 do not
    // restart the effect, and a tick lower than the seen one is ignored.
    LaunchedEffect(state.sentTick) {

        if (state.sentTick > sentSeenTick) {

            sentSeenTick = state.sentTick

            text = ""

            images = emptyList()

            // Runs after the draft is cleared; with the default this is onBack.
            onSubmitted()

        }

    }

    // The photo picker returns one Uri, or null when the user cancels, and a null result is simply
    // ignored.
    val picker = rememberLauncherForActivityResult(

        ActivityResultContracts.PickVisualMedia(),

    ) { uri ->

        uri ?: return@rememberLauncherForActivityResult

        // The result arrives after the picker closes, so the button's rules are checked again
        // here; a fourth image or a pick during an upload is dropped without a message.
        if (images.size >= 3 || uploading) return@rememberLauncherForActivityResult

        // Set before launching, so a result that arrives before the coroutine starts is rejected
        // by the guard above.
        uploading = true

        scope.launch {

            try {

                // Suspends until the upload finishes. The append reads the current images state
                // afterwards, so removals made during the upload are kept.
                val answer = onUploadShot(uri)

                images = images + answer

            } catch (cause: Throwable) {

                // Cancellation, for example on leaving the screen, is silent; every other failure
                // is shown to the user.
                if (cause !is kotlinx.coroutines.CancellationException) {

                    // A null or blank message falls back to the fixed retry text.
                    val message = cause.message?.takeIf { it.isNotBlank() } ?: "截图上传失败，请稍后重试"

                    appMessage.show(message)

                }

            } finally { uploading = false }

        }

    }

    // imePadding lifts the content above the soft keyboard, so the composer at the end of the list
    // stays reachable while typing.
    Column(

        modifier = modifier

            .fillMaxSize()

            .background(Color.Transparent)

            .imePadding(),

        verticalArrangement = Arrangement.Top,

        horizontalAlignment = Alignment.CenterHorizontally,

    ) {

        AppNavBar(

            title = "反馈详情",

            onLeadingClick = onBack,

            testTag = "feedback-detail-screen.feedback-detail-screen.header",

        )

        // Copied to a local value so the else branch can use it as non-null.
        val detail = state.detail

        // Order matters: loading shows the skeleton even when an older detail exists. Without a
        // detail, error code 130003 gets the empty state and any other case gets the retryable
        // error. A pull-to-refresh with data loaded uses state.refreshing instead, so the list
        // stays visible.
        when {

            state.loading -> Column(

                modifier = pageWidth(Modifier)

                    .padding(

                        start = AppTheme.layout.pageStart,

                        end = AppTheme.layout.pageEnd,

                        top = AppTheme.layout.pageVertical,

                        bottom = AppTheme.layout.pageVertical),

                verticalArrangement = Arrangement.Top,

                horizontalAlignment = Alignment.Start,

            ) { PageSkeleton(icon = AppIcon.Conversation) }

            // The description prefers the server's error text and falls back to a fixed hint; the
            // action returns through onBack.
            detail == null && state.errorCode == 130003 -> EmptyState(

                title = "工单不存在",

                modifier = Modifier.fillMaxSize(),

                description = state.error ?: "它可能已被删除，回到列表看看其它工单",

                icon = AppIcons.Headset,

                actionLabel = "返回列表",

                onAction = onBack,

            )

            // Retry uses onRetry, the same callback as pull-to-refresh and the header's refresh
            // button.
            detail == null -> ErrorState(

                message = state.error ?: "工单没取到",

                onRetry = onRetry,

                modifier = Modifier.fillMaxSize(),

            )

            else -> {

                // weight(1f) gives the refresh area all the height left below the nav bar.
                RefreshBox(

                    refreshing = state.refreshing,

                    onRefresh = onRetry,

                    modifier = Modifier.weight(1f),

                ) {

                    // The list state is remembered at screen level, so the scroll position is kept
                    // across recompositions.
                    LazyColumn(

                        state = listState,

                        modifier = pageWidth(Modifier.fillMaxSize()),

                        contentPadding = PaddingValues(

                            start = AppTheme.layout.pageStart,

                            end = AppTheme.layout.pageEnd,

                            top = AppTheme.layout.pageVertical,

                            bottom = Dimens.spacing16,

                        ),

                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),

                    ) {

                        // 工单头部。

                        item(key = "head") {

                            // The header's refresh button is wired to onRetry.
                            TicketHead(detail = detail, onRefresh = onRetry)

                        }

                        // 完整时间线平铺进 LazyColumn，不塞进内层 vertical scroll。

                        itemsIndexed(

                            items = detail.messages,

                            key = { index, item -> "msg-${item.id}-$index" },

                        ) { _, message ->

                            MessageBubble(

                                message = message,

                                onImageClick = { i -> viewer = message to i },

                            )

                        }

                        // 补充说明输入区。

                        item(key = "composer") {

                            // Draft state flows in, and edits flow back through the lambdas.
                            // Removal uses List minus, which drops only the first matching string.
                            // Submitting does not clear the draft; only the sentTick effect does,
                            // so a failed send keeps what was typed.
                            Composer(

                                text = text,

                                images = images,

                                uploading = uploading,

                                sending = state.sending,

                                onTextChanged = { text = it },

                                onPick = {

                                    picker.launch(PickVisualMediaRequest(

                                        ActivityResultContracts.PickVisualMedia.ImageOnly))

                                },

                                onRemove = { image -> images = images - image },

                                onSubmit = {

                                    onSend(text, images)

                                },

                            )

                        }

                    }

                }

            }

        }

    }

    // The full message.images list is passed, so the viewer can page past the three thumbnails
    // shown in the bubble; dismissing resets viewer to null.
    viewer?.let { (message, start) ->

        MessageImageViewer(images = message.images, initialIndex = start) {

            viewer = null

        }

    }

}

/**
 * Ticket summary card: category name with a status chip, the ticket id and formatted creation
 * time, and a small text button that requests a refresh.
 */
@Composable
private fun TicketHead(

    detail: FeedbackTicketDetail,

    onRefresh: () -> Unit,

) {

    val colors = AppTheme.colors

    val type = AppTheme.type

    AppCard(

        testTag = "feedback-detail-screen.ticket-head.card",

    ) {

        Row(

            modifier = Modifier.fillMaxWidth(),

            horizontalArrangement = Arrangement.SpaceBetween,

            verticalAlignment = Alignment.CenterVertically,

        ) {

            Text(detail.categoryName, color = colors.textPrimary, style = type.headlineStyle)

            StateChip(

                text = detail.statusLabel,

                tone = statusTone(detail.status),

                testTagRoot = "feedback-detail-screen.ticket-head.tag",

            )

        }

        Spacer(modifier = Modifier.height(12.dp))

        // Creation time goes through DateFormatter, the same formatter used for message times.
        Text(

            "工单 #${detail.id} · ${DateFormatter.format(detail.createdAt)} 提交",

            color = colors.textSecondary,

            style = type.metaStyle,

        )

        Spacer(modifier = Modifier.height(12.dp))

        RenderButton(

            text = "刷新进度",

            onClick = onRefresh,

            style = ButtonStyle.Text,

            size = ButtonSize.Sm,

            testTagRoot = "feedback-detail-screen.ticket-head.button",

        )

    }

}

@Composable
private fun Composer(

    text: String,

    images: List<String>,

    uploading: Boolean,

    sending: Boolean,

    onTextChanged: (String) -> Unit,

    onPick: () -> Unit,

    onRemove: (String) -> Unit,

    onSubmit: () -> Unit,

) {

    val colors = AppTheme.colors

    val type = AppTheme.type

    // Sending needs non-blank text of at most 500 characters with no send or upload in progress;
    // for example, 501 characters or only spaces disables the button.
    val canSend = text.isNotBlank() && text.length <= 500 && !sending && !uploading

    Column(

        verticalArrangement = Arrangement.Top,

        horizontalAlignment = Alignment.Start,

    ) {

        Text("补充说明", color = colors.textPrimary, style = type.sectionTitleStyle)

        Spacer(modifier = Modifier.height(Dimens.spacing12))

        // Disabled while sending, so the text cannot change between onSend and the reset after
        // success.
        TextArea(

            value = text,

            onValueChange = onTextChanged,

            label = "",

            minLines = 5,

            maxLines = 8,

            enabled = !sending,

            placeholder = "继续留言",

            testTagRoot = "feedback-detail-screen.composer.input",

        )

        Spacer(modifier = Modifier.height(Dimens.spacing4))

        Row(

            horizontalArrangement = Arrangement.Start,

            verticalAlignment = Alignment.Top,

        ) {

            Text(

                "补充后工单会重新进入待处理状态",

                color = colors.textSecondary,

                style = type.metaStyle,

                modifier = Modifier.weight(1f),

            )

            // The counter shows the raw length, so it can read past 500, for example 512/500,
            // while the send button stays disabled.
            Text("${text.length}/500", color = colors.textSecondary, style = type.metaStyle)

        }

        Spacer(modifier = Modifier.height(Dimens.spacing12))

        Text(

            "添加截图（可选，最多 3 张）",

            color = colors.textPrimary,

            style = type.hintStyle,

        )

        Spacer(modifier = Modifier.height(Dimens.spacing8))

        // Picking is blocked during an upload, during a send, and once three images are attached.
        RenderBlockButton(

            text = if (uploading) "上传中…" else "选择图片",

            onClick = onPick,

            style = ButtonStyle.Outline,

            enabled = !uploading && !sending && images.size < 3,

            busy = uploading,

        )

        if (images.isNotEmpty()) {

            Spacer(modifier = Modifier.height(12.dp))

            Row(

                horizontalArrangement = Arrangement.spacedBy(8.dp),

                verticalAlignment = Alignment.Top,

            ) {

                // Each attachment gets its own remove action bound to its string.
                images.forEach { image ->

                    PendingAttachment(image) { onRemove(image) }

                }

            }

        }

        Spacer(modifier = Modifier.height(Dimens.spacing12))

        RenderBlockButton(

            text = if (sending) "发送中…" else "发送补充说明",

            onClick = onSubmit,

            enabled = canSend,

            busy = sending,

        )

    }

}

/**
 * One timeline entry: a line with the sender and time, then a bubble at 90% width whose colour
 * depends on isMine, holding the text and up to three tappable thumbnails.
 */
@Composable
private fun MessageBubble(

    message: AttachmentItem,

    onImageClick: (Int) -> Unit,

) {

    val colors = AppTheme.colors

    val type = AppTheme.type

    // Own messages align to Start and others to End, and the Row below uses the matching
    // arrangement.
    val alignment = if (message.isMine) Alignment.Start else Alignment.End

    Column(

        modifier = Modifier.fillMaxWidth(),

        verticalArrangement = Arrangement.Top,

        horizontalAlignment = alignment,

    ) {

        // Own messages are labelled with the fixed word for "me" rather than senderName.
        Text(

            "${if (message.isMine) "我" else message.senderName} · ${DateFormatter.format(message.createdAt)}",

            color = colors.textSecondary,

            style = type.metaStyle,

        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(

            modifier = Modifier.fillMaxWidth(),

            horizontalArrangement = if (message.isMine) Arrangement.Start else Arrangement.End,

            verticalAlignment = Alignment.Top,

        ) {

            Column(

                modifier = Modifier

                    .fillMaxWidth(0.9f)

                    .background(if (message.isMine) colors.bubbleSelf else colors.bubbleOther,

                        RoundedCornerShape(16.dp))

                    .padding(16.dp),

                verticalArrangement = Arrangement.Top,

                horizontalAlignment = Alignment.Start,

            ) {

                Text(message.content, color = colors.textPrimary, style = type.bodyStyle)

                // 气泡内最多展示 3 张缩略图。

                if (message.images.isNotEmpty()) {

                    Spacer(modifier = Modifier.height(12.dp))

                    Row(

                        horizontalArrangement = Arrangement.spacedBy(8.dp),

                        verticalAlignment = Alignment.Top,

                    ) {

                        // take(3) keeps the original order, so the index passed up is also the
                        // image's index in message.images, and the viewer opens on the tapped
                        // image.
                        message.images.take(3).forEachIndexed { index, url ->

                            MessageThumb(url) { onImageClick(index) }

                        }

                    }

                }

            }

        }

    }

}

/**
 * Thumbnail that switches to a tappable icon-and-label row in preview mode or when loading fails.
 */
@Composable
private fun MessageThumb(url: String, onClick: () -> Unit) {

    val image = rememberAsyncImagePainter(AppConfig.resolveUrl(url))

    val inspection = LocalInspectionMode.current

    // The Coil painter's state is observable, so a failed load recomposes this function into the
    // fallback row, which keeps the same click action.
    if (inspection || image.state is AsyncImagePainter.State.Error) {

        val colors = AppTheme.colors

        Row(

            modifier = Modifier.tappable(onClick = onClick),

            horizontalArrangement = Arrangement.Start,

            verticalAlignment = Alignment.Top,

        ) {

            Icon(AppIcons.Image, null, Modifier.size(16.dp), tint = colors.textSecondary)

            Text(

                "反馈截图",

                color = colors.textPrimary,

                style = AppTheme.type.labelStyle,

            )

        }

        return

    }

    // Square 88dp crop with 10dp rounded corners.
    Image(

        painter = image,

        contentDescription = "反馈截图",

        contentScale = ContentScale.Crop,

        modifier = Modifier

            .size(88.dp)

            .clip(RoundedCornerShape(10.dp))

            .tappable(onClick = onClick),

    )

}

/**
 * Draft attachment: a 64dp preview of the uploaded string with a remove button of the same width
 * below it.
 */
@Composable
private fun PendingAttachment(image: String, onRemove: () -> Unit) {

    val colors = AppTheme.colors

    Column(

        horizontalAlignment = Alignment.CenterHorizontally,

        verticalArrangement = Arrangement.Top,

    ) {

        Box(

            modifier = Modifier.size(64.dp)

                .background(colors.placeholderBackground,

                    RoundedCornerShape(Dimens.spacing12Third)),

            contentAlignment = Alignment.TopStart,

        ) {

            MediaImage(image, Modifier.fillMaxSize(), ContentScale.Crop)

        }

        RenderButton(

            text = "移除",

            onClick = onRemove,

            modifier = Modifier.width(64.dp),

            style = ButtonStyle.Outline,

            size = ButtonSize.Xs,

        )

    }

}

/**
 * Full-screen pager over a message's images on a near-black backdrop; a tap anywhere on the
 * backdrop dismisses it.
 */
@Composable
private fun MessageImageViewer(

    images: List<String>,

    initialIndex: Int,

    onDismiss: () -> Unit,

) {

    // The start page is clamped to a valid index; for an empty list the upper bound is raised to
    // 0, so coerceIn(0, 0) does not throw. For example, index 5 with three images opens page 2.
    val pagerState = rememberPagerState(

        initialPage = initialIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0)),

        pageCount = { images.size },

    )

    Box(

        modifier =

            Modifier.fillMaxSize()

                .background(Color.Black.copy(alpha = 0.94f))

                .tappable(indication = null, onClick = onDismiss),

        contentAlignment = Alignment.TopStart,

    ) {

        // getOrNull hands a missing entry to MediaImage as null, which draws the fallback.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->

            MediaImage(images.getOrNull(page), Modifier.fillMaxSize().padding(Dimens.spacing12),

                contentScale = ContentScale.Fit)

        }

        // The counter appears only when there is more than one image and is one-based, for example
        // 2 / 3.
        if (images.size > 1) {

            Text(

                text = "${pagerState.currentPage + 1} / ${images.size}",

                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = Dimens.spacing32),

                color = Color.White,

                style = AppTheme.type.pageIndicatorStyle,

            )

        }

    }

}

// 解析资源地址；无法解析或加载失败时给一个占位。

@Composable
private fun MediaImage(

    url: String?,

    modifier: Modifier,

    contentScale: ContentScale,

) {

    // A null result from resolveUrl goes straight to the placeholder without starting a load.
    val model = AppConfig.resolveUrl(url)

    if (model == null) {

        ImageFallback(modifier)

        return

    }

    // The empty loading slot draws nothing while loading, and a failed load fills the area with
    // the placeholder.
    SubcomposeAsyncImage(

        model = model,

        contentDescription = null,

        contentScale = contentScale,

        modifier = modifier,

        loading = {},

        error = { ImageFallback(Modifier.fillMaxSize()) },

    )

}

/**
 * Placeholder box with a centred 26dp image icon in the theme's placeholder colours.
 */
@Composable
private fun ImageFallback(modifier: Modifier = Modifier) {

    val colors = AppTheme.colors

    Box(

        modifier = modifier.background(colors.placeholderBackground),

        contentAlignment = Alignment.Center,

    ) {

        Icon(

            AppIcons.Image,

            contentDescription = null,

            modifier = Modifier.size(26.dp),

            tint = colors.placeholderTint,

        )

    }

}

// ---- the detail screen's parts under the names the list item classes call them by

@Composable
internal fun TicketHeadEntry(ticket: FeedbackTicketDetail, onClick: () -> Unit) = TicketHead(ticket, onClick)

/**
 * Module-visible alias for the private MessageBubble.
 */
@Composable
internal fun MessageBubbleEntry(attachment: AttachmentItem, onImageClick: (Int) -> Unit) = MessageBubble(attachment, onImageClick)

/**
 * Module-visible alias for the private ImageFallback.
 */
@Composable
internal fun ImageFallbackEntry(modifier: Modifier) = ImageFallback(modifier)

/**
 * Arguments are passed to Composer by position in its parameter order, so reordering either list
 * would silently swap callbacks of the same type.
 */
@Composable
internal fun FeedbackComposerEntry(
    text: String,
    attachments: List<String>,
    uploading: Boolean,
    sending: Boolean,
    onTextChange: (String) -> Unit,
    onPickImage: () -> Unit,
    onRemoveImage: (String) -> Unit,
    onSend: () -> Unit,
) = Composer(text, attachments, uploading, sending, onTextChange, onPickImage, onRemoveImage, onSend)
