/*
 * Renders one article for reading: a top bar with a share action, an optional reward progress
 * strip, a body area that switches between loading, not-found, error and content, and a bottom
 * reading bar. The body string is parsed once per content value by parseArticleBody into
 * ArticleBlock items, split on img tags and paragraph ends when it holds HTML, or line by line as
 * simple Markdown otherwise. Scroll progress comes from the list state through
 * computeScrollProgress and readProgressFraction and latches at 100% once it reaches 0.98. A
 * one-second countdown runs against that progress and calls onClaimReadReward at most once per
 * entry id.
 */
package app.article

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.R

import coil.compose.SubcomposeAsyncImage

import config.LocalAppConfig

import format.TimeFormat

import image.ImageUrls

import kotlinx.coroutines.delay

import app.model.ReadingEntry

import app.theme.AppTheme
import app.theme.Dimens

import ui.AppButton
import ui.AppCard
import ui.AppIconButton
import ui.AppIcons
import ui.AppNavBar
import ui.AppNotice
import ui.AppTag
import ui.ButtonSize
import ui.ButtonVariant
import ui.EmptyState
import ui.ErrorState
import ui.LocalAppMessage
import ui.Skeleton
import ui.SkeletonKind
import app.ui.components.Tone
import ui.formatCount
import ui.maxContentWidth
import ui.pressable

/** 阅读页：阅读头 + 正文内容块（段落 / **加粗** / 标题 / 引用 / 图 / HTML）。 */
private val MARKDOWN_IMAGE = Regex("""^!\[(.*?)]\((.*?)\)$""")
/**
 * Any opening or closing tag whose name starts with a letter. It decides which parsing path
 * parseArticleBody takes, and addParagraphs uses it to strip tags. Plain text such as "a < b" does
 * not match because a letter must follow the angle bracket.
 */
private val HTML_TAG = Regex("""</?[a-zA-Z][^>]*>""")
/**
 * Group 1 is the src value, quoted or bare, ending at a quote, whitespace or '>'. For example,
 * <img src="a.png" alt="x"> yields "a.png". The whole match is cut out of the body and becomes an
 * Image block.
 */
private val IMG_TAG = Regex("""<img\b[^>]*?\bsrc\s*=\s*["']?([^"'\s>]+)["']?[^>]*>""", RegexOption.IGNORE_CASE)
/**
 * Zero-width split points placed just after each </p> or </hN>, so each closing tag stays with its
 * own segment. For example, "<p>a</p><p>b</p>" splits into "<p>a</p>", "<p>b</p>" and an empty
 * tail.
 */
private val PARAGRAPH_BREAK = Regex("""(?<=</p>)|(?<=</h[1-6]>)""", RegexOption.IGNORE_CASE)
/**
 * Matches a string that is a single h1 to h6 element, with optional surrounding whitespace.
 * DOT_MATCHES_ALL lets the element span several lines. findFirstBodyBlockIndex uses it to avoid
 * counting HTML headings as body text.
 */
private val HEADING_BLOCK = Regex(
    """^\s*<h[1-6]\b[^>]*>.*</h[1-6]>\s*$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)

/** 正文块 */
internal sealed class ArticleBlock {
    // The text may contain **bold** markers, which toBoldAnnotatedString renders. Any leading "- "
    // has already been removed.
    data class Paragraph(val text: String) : ArticleBlock()
    // Built from a Markdown line starting with any number of '#'. The leading hashes and spaces
    // are already trimmed.
    data class Heading(val text: String) : ArticleBlock()
    // Built from a '>' line with the leading '>' characters removed. It is drawn with a side bar
    // and a tinted background.
    data class Quote(val text: String) : ArticleBlock()
    // The url is kept exactly as written in the body and is resolved through ImageUrls only at
    // render time. alt is "" for an HTML img without a quoted alt, and a fixed default caption for
    // a blank Markdown alt.
    data class Image(val alt: String, val url: String) : ArticleBlock()
    /** 原样 HTML 块，按 HTML 渲染 */
    data class Html(val html: String) : ArticleBlock()
}

/**
 * A stateless screen: all data comes from ArticleUiState and every user action goes out through a
 * callback. The only local state is the share notice flag, the read latch and the reward countdown
 * with its reported flag. The latch, the countdown and the reported flag are keyed on entry id, so
 * switching articles resets them.
 */
@Composable
internal fun ArticleScreen(
    state: ArticleUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onClaimReadReward: () -> Unit,
    onShowNative: (ReadingEntry) -> Unit,
    onOpenHouseAd: (String) -> Unit,
    onToggleLike: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenArticle: ((String) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val messages = LocalAppMessage.current
    // Set by either share control; the notice shows only while content is loaded, and dismissing
    // it clears the flag.
    var showShare by remember { mutableStateOf(false) }
    val detail = state.content
    if (showShare && detail != null) {
        // The shared text is the app name and the entry title joined by " · ".
        val shareText = stringResource(R.string.app_name) + " · " + detail.entry.title
        AppNotice(message = shareText, onDismiss = { showShare = false })
    }

    val config = LocalAppConfig.current.section("article")
    val entryId = detail?.entry?.id
    // 每篇文章一个独立的列表滚动状态
    val listState = key(entryId) { rememberLazyListState() }
    // The derivation is keyed on listState, so a new article (and with it a new list state) gets a
    // fresh derived value. It recomputes from layoutInfo on every scroll.
    val scrollProgress by remember(listState) {
        derivedStateOf { computeScrollProgress(listState) }
    }
    // 滚动到底后记为已读，进度固定为 100%；随文章切换重置
    var markedRead by remember(entryId) { mutableStateOf(false) }
    // The latch only turns on. It turns off again only through remember(entryId) on a new article,
    // so scrolling back up after reaching 0.98 does not lower the displayed progress.
    LaunchedEffect(entryId, scrollProgress) {
        if (entryId != null && scrollProgress >= 0.98f) markedRead = true
    }
    // For example, reaching the bottom and then scrolling back to a raw progress of 0.6 still
    // shows 1. Before the latch is set, the raw value is passed through.
    val progress = if (markedRead) 1f else scrollProgress
    // Keyed on the content string, so parsing runs once per body. Null content parses "" on the
    // Markdown path and gives an empty list.
    val blocks = remember(detail?.content) { parseArticleBody(detail?.content ?: "") }
    val firstBodyIdx = remember(blocks) { findFirstBodyBlockIndex(blocks) }
    val rewardState = state.readReward
    // Seeded from remainingSeconds, clamped so it is never negative. It is reseeded only when the
    // entry id or the enabled flag changes; a new remainingSeconds on its own does not reset a
    // countdown already running.
    var rewardSeconds by remember(rewardState.entryId, rewardState.enabled) {
        mutableIntStateOf(rewardState.remainingSeconds.coerceAtLeast(0))
    }
    // Guards onClaimReadReward so it fires once per entry id, even though the effect below
    // relaunches many times.
    var rewardReported by remember(rewardState.entryId) { mutableStateOf(false) }
    // Built from the latched progress, so it stays true after the reader scrolls back up.
    val reachedTarget = progress >= 0.98f

    // 阅读奖励倒计时：每秒减一，归零且读到底后只领取一次
    LaunchedEffect(
        rewardState.entryId,
        rewardState.enabled,
        rewardSeconds,
        reachedTarget,
    ) {
        // Each tick changes rewardSeconds, which is one of the effect keys, so the effect
        // relaunches; that relaunch is what drives the loop. For example, starting at 3 gives 2, 1
        // and 0 about one second apart. At 0 the effect waits until reachedTarget becomes true,
        // and that change relaunches it to claim. A key change during the delay cancels the
        // pending tick.
        if (!rewardState.enabled) return@LaunchedEffect
        if (rewardSeconds <= 0) {
            if (reachedTarget && !rewardReported) {
                rewardReported = true
                onClaimReadReward()
            }
        } else {
            delay(1_000)
            rewardSeconds = rewardSeconds - 1
        }
    }
    // The fraction of required time already spent. For example, required 30 with 12 left gives
    // (30-12)/30 = 0.6. A requirement of 0 or less counts as complete.
    val rewardProgress = if (rewardState.requiredSeconds <= 0) {
        1f
    } else {
        ((rewardState.requiredSeconds - rewardSeconds).toFloat() / rewardState.requiredSeconds).coerceIn(0f, 1f)
    }
    // The strip shows reward timing while the countdown runs or once the reader has reached the
    // end. Otherwise it shows reading progress. For example, when the countdown hits 0 before the
    // reader scrolls down, the strip falls back to reading progress until the 0.98 mark.
    val barProgress = if (
        rewardState.enabled && rewardState.requiredSeconds > 0 && (rewardSeconds > 0 || reachedTarget)
    ) rewardProgress else progress

    // 本页自管物理返回 → onBack
    BackHandler(onBack = onBack)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            val pageTitle = LocalAppConfig.current.section("article").text("page_title")
            val category = detail?.entry?.category
            // Trims spaces and '·' from both ends, so a missing category gives just the page
            // title, and an empty page title gives just the category.
            val title = (pageTitle + " · " + (category ?: "")).trim(' ', '·')
            // Passed to the nav bar under the "share" key. It is null, and so offered as no
            // action, under the same condition that disables the icon button below.
            val shareAction: (() -> Unit)? = if (detail != null && !state.loading && state.error == null) {
                { showShare = true }
            } else null
            AppNavBar(
                title = title,
                onBack = onBack,
                testTag = "article-screen.article-screen.header",
                actionHandlers = mapOf("share" to shareAction),
            ) {
                AppIconButton(
                    icon = AppIcons.Share,
                    contentDescription = "分享",
                    onClick = { showShare = true },
                    enabled = detail != null && !state.loading && state.error == null,
                )
            }
            // Shown only when the reward is both eligible and enabled. The inner bar fills
            // barProgress of the width.
            if (rewardState.eligible && rewardState.enabled) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(colors.progressTrack),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(barProgress)
                            .height(2.dp)
                            .background(colors.primary),
                    )
                }
            }
            // weight(1f) gives the body whatever height is left between the top bar and the bottom
            // ReadBar.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                // Branch order matters: loading wins over notFound, which wins over error, so
                // stale content is never drawn while a reload is running or has failed.
                when {
                    state.loading -> Column(
                        Modifier.padding(
                            start = AppTheme.layout.gutterStart,
                            top = Dimens.spaceLg,
                            end = AppTheme.layout.gutterEnd,
                            bottom = Dimens.spaceLg,
                        ),
                    ) {
                        Skeleton(kind = SkeletonKind.Article)
                    }
                    state.notFound -> EmptyState(
                        title = "内容不存在",
                        modifier = Modifier.fillMaxSize(),
                        description = "该条目可能已下架，去看看别的吧",
                        actionLabel = "返回",
                        onAction = onBack,
                    )
                    state.error != null -> ErrorState(
                        message = state.error,
                        onRetry = onRetry,
                        modifier = Modifier.fillMaxSize(),
                    )
                    detail != null -> {
                        // The list is capped at contentMaxWidth and centered by the parent box's
                        // TopCenter alignment.
                        LazyColumn(
                            modifier = Modifier.maxContentWidth(Dimens.contentMaxWidth),
                            state = listState,
                            contentPadding = PaddingValues(
                                start = AppTheme.layout.gutterStart,
                                top = AppTheme.layout.gutterTop,
                                end = AppTheme.layout.gutterEnd,
                                bottom = Dimens.spaceXl,
                            ),
                        ) {
                            // The whole article, including its head and every block, is one list
                            // item. totalItemsCount is therefore 1, and scroll progress is simply
                            // how far through this single item the viewport end has moved.
                            item(key = "article-template") {
                                Column(Modifier.fillMaxWidth()) {
                                    ReadHead(state = state, onToggleLike = onToggleLike)
                                    // fontScale is fixed at 1f here, so the block sizes come
                                    // straight from config.
                                    blocks.forEach { block ->
                                        ReaderBlock(block = block, fontScale = 1f)
                                    }
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
            // The bottom bar appears only for loaded content with no error, matching the content
            // branch above.
            if (detail != null && !state.loading && !state.notFound && state.error == null) {
                // Priority order: completed today, then verifying, then the countdown state once
                // the end is reached. null lets ReadBar fall back to its percentage text.
                val rewardLabel = if (rewardState.completedToday) {
                    "今日已阅"
                } else if (rewardState.eligible) {
                    if (state.rewardVerifying) {
                        "正在核验阅读奖励"
                    } else if (rewardState.enabled && reachedTarget) {
                        // For example, 5 seconds left after reaching the end shows the
                        // remaining-seconds text; at 0 it shows the waiting-for-verification text.
                        if (rewardSeconds > 0) "已读完，停留还需 $rewardSeconds 秒" else "阅读已达标，等待核验"
                    } else {
                        null
                    }
                } else {
                    null
                }
                val nextTitle = state.nextEntry?.title
                // A next-article link is offered only when the host passes onOpenArticle and the
                // state has a next entry.
                val onNextRead: (() -> Unit)? = if (onOpenArticle == null) {
                    null
                } else {
                    val next = state.nextEntry
                    if (next == null) null else {
                        { onOpenArticle(next.id) }
                    }
                }
                ReadBar(
                    progress = progress,
                    rewardLabel = rewardLabel,
                    nextTitle = nextTitle,
                    onNextRead = onNextRead,
                )
            }
        }
        val message = state.message
        if (message != null) {
            // Keyed on the message value, so the same message is not shown again on recomposition.
            // onConsumeMessage runs only after show returns.
            LaunchedEffect(message) {
                messages.show(message)
                onConsumeMessage()
            }
        }
    }
}

/** 阅读头：标题、元信息与点赞、摘要卡片、封面。 */
@Composable
private fun ReadHead(state: ArticleUiState, onToggleLike: () -> Unit) {
    val colors = AppTheme.colors
    // A composable can return early; with no entry, nothing is drawn.
    val entry = state.content?.entry ?: return
    val liked = state.content?.liked == true
    Column(
        modifier = Modifier.padding(top = Dimens.spaceSm, bottom = Dimens.spaceMd + Dimens.spaceLg),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
    ) {
        Text(
            text = entry.title,
            color = colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = AppTheme.typography.titleLarge,
        )
        // publishedAt is turned into relative text here. A blank result is hidden by
        // ArticleStatsRow.
        ArticleStatsRow(
            category = entry.category,
            publishedAt = TimeFormat.relative(entry.publishedAt),
            views = entry.viewCount,
            likes = entry.likeCount,
            liked = liked,
            likePending = state.likePending,
            onToggleLike = onToggleLike,
        )
        // The summary card needs both non-blank text and the show_summary config flag.
        val summary = entry.summary?.takeIf {
            it.isNotBlank() && LocalAppConfig.current.section("article").flag("show_summary")
        }
        if (summary != null) {
            AppCard(testTag = "article-screen.read-head.card") {
                Text(
                    text = summary,
                    color = colors.textSecondary,
                    style = AppTheme.typography.bodyMedium,
                )
            }
        }
        // A blank cover is treated as missing and drawn as the 16:9 placeholder in the else
        // branch. Both the image and the placeholder keep the same shape, so the layout does not
        // shift.
        val cover = entry.cover?.takeIf { it.isNotBlank() }
        if (cover != null) {
            // The loading and error slots draw the same icon; only the error slot gives it a
            // content description.
            SubcomposeAsyncImage(
                model = ImageUrls.resolve(cover),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(Dimens.radiusMd))
                    .background(colors.surfaceVariant),
                loading = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = AppIcons.Image,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = colors.primary,
                        )
                    }
                },
                error = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = AppIcons.Image,
                            contentDescription = "封面加载失败",
                            modifier = Modifier.size(40.dp),
                            tint = colors.primary,
                        )
                    }
                },
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(Dimens.radiusMd))
                    .background(colors.placeholder),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = AppIcons.Image,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = colors.primary,
                    )
                    Text(
                        text = "暂无封面",
                        color = colors.textSecondary,
                        style = AppTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** 元信息行：分类标签、发布时间、浏览数（受 show_meta 控制）与点赞按钮。 */
@Composable
private fun ArticleStatsRow(
    category: String?,
    publishedAt: String,
    views: Int,
    likes: Int,
    liked: Boolean,
    likePending: Boolean,
    onToggleLike: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With show_meta off, the tag, time and view count are dropped, and a weighted spacer
        // pushes the like button to the end.
        if (LocalAppConfig.current.section("article").flag("show_meta")) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = Dimens.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null or blank category shows no tag.
                val tag = if (category == null || category.isBlank()) null else category
                if (tag != null) {
                    AppTag(
                        text = tag,
                        tone = Tone.Brand,
                        modifier = Modifier.weight(1f, fill = false),
                        testTag = "article-screen.article-stats-row.tag",
                    )
                }
                if (publishedAt.isNotBlank()) {
                    Text(
                        text = publishedAt,
                        color = colors.textTertiary,
                        maxLines = 1,
                        style = AppTheme.typography.caption,
                    )
                }
            }
            Icon(
                imageVector = AppIcons.Eye,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.textTertiary,
            )
            Spacer(Modifier.width(4.dp))
            // The visible text is the formatted count, while the semantics description carries the
            // exact number.
            Text(
                text = formatCount(views),
                modifier = Modifier.semantics { contentDescription = "浏览 $views" },
                color = colors.textTertiary,
                maxLines = 1,
                style = AppTheme.typography.captionNumeric,
            )
            Spacer(Modifier.width(Dimens.spaceSm))
        } else {
            Spacer(Modifier.weight(1f))
        }
        // Disabled while likePending is true, so a second toggle cannot start before the first
        // resolves. selected mirrors the liked state.
        AppButton(
            text = formatCount(likes),
            onClick = onToggleLike,
            modifier = Modifier.semantics { contentDescription = if (liked) "取消点赞" else "点赞" },
            variant = ButtonVariant.Quiet,
            size = ButtonSize.Xs,
            enabled = !likePending,
            selected = liked,
            leadingIcon = {
                Icon(
                    imageVector = if (liked) AppIcons.HeartFilled else AppIcons.Heart,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (liked) colors.primary else colors.textTertiary,
                )
            },
        )
    }
}

/** 正文块渲染；字号与行高取自 article 配置并乘以 fontScale。 */
@Composable
private fun ReaderBlock(block: ArticleBlock, fontScale: Float) {
    val colors = AppTheme.colors
    val config = LocalAppConfig.current.section("article")
    // Size and line height are config numbers multiplied by fontScale. For example, font_size 17
    // with scale 1 gives 17sp. Headings ignore this and use fixed sizes.
    val bodyStyle = AppTheme.typography.reading.copy(
        fontSize = (config.number("font_size") * fontScale).sp,
        lineHeight = (config.number("line_height") * fontScale).sp,
    )
    // Every branch except Heading adds the paragraph_gap config value as bottom spacing.
    when (block) {
        is ArticleBlock.Heading -> Text(
            text = block.text.toBoldAnnotatedString(),
            modifier = Modifier.padding(top = Dimens.spaceXl, bottom = Dimens.spaceMd),
            color = colors.textPrimary,
            style = AppTheme.typography.titleMedium.copy(fontSize = 18.sp, lineHeight = 26.sp),
        )
        is ArticleBlock.Quote -> Text(
            text = block.text.toBoldAnnotatedString(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = config.number("paragraph_gap").dp)
                .background(
                    colors.surfaceVariant,
                    RoundedCornerShape(topEnd = Dimens.radiusSm, bottomEnd = Dimens.radiusSm),
                )
                // 左侧竖条
                .drawBehind {
                    // Drawn behind the text, 3dp wide and as tall as the block. The inner start
                    // padding adds 3dp so the text clears it.
                    drawRoundRect(
                        color = colors.primary,
                        topLeft = Offset.Zero,
                        size = Size(3.dp.toPx(), size.height),
                    )
                }
                .padding(
                    start = Dimens.spaceLg + 3.dp,
                    top = Dimens.spaceMd,
                    end = Dimens.spaceLg,
                    bottom = Dimens.spaceMd,
                ),
            color = colors.textSecondary,
            style = bodyStyle,
        )
        is ArticleBlock.Image -> {
            // When resolve returns null, nothing is loaded and only the captioned placeholder is
            // shown.
            val url = ImageUrls.resolve(block.url)
            if (url != null) {
                // Loading and error both show FigureFallback, so a missing image keeps its caption
                // and a minimum height.
                SubcomposeAsyncImage(
                    model = url,
                    contentDescription = block.alt,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = config.number("paragraph_gap").dp)
                        .clip(RoundedCornerShape(Dimens.radiusMd)),
                    loading = { FigureFallback(block.alt) },
                    error = { FigureFallback(block.alt) },
                    contentScale = ContentScale.FillWidth,
                )
            } else {
                // The Box applies the same bottom gap the loaded image would get.
                Box(Modifier.padding(bottom = config.number("paragraph_gap").dp)) {
                    FigureFallback(block.alt)
                }
            }
        }
        is ArticleBlock.Html -> Text(
            text = AnnotatedString.fromHtml(
                htmlString = block.html,
                linkStyles = TextLinkStyles(
                    style = SpanStyle(color = colors.primary, textDecoration = TextDecoration.Underline),
                ),
            ),
            modifier = Modifier.padding(bottom = config.number("paragraph_gap").dp),
            color = colors.textPrimary,
            style = bodyStyle,
        )
        is ArticleBlock.Paragraph -> Text(
            text = block.text.toBoldAnnotatedString(),
            modifier = Modifier.padding(bottom = config.number("paragraph_gap").dp),
            color = colors.textPrimary,
            style = bodyStyle.copy(textIndent = TextIndent(firstLine = 2.em)),
        )
    }
}

/** 图片加载中或失败时的占位：图标 + 图注。 */
@Composable
private fun FigureFallback(alt: String) {
    val colors = AppTheme.colors
    // The 150dp minimum height keeps the space for an image from collapsing while it loads.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .background(colors.surfaceVariant, RoundedCornerShape(Dimens.radiusMd))
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = AppIcons.ImageOff,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colors.textTertiary,
        )
        Spacer(Modifier.height(Dimens.spaceSm))
        Text(
            text = alt,
            color = colors.textTertiary,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = AppTheme.typography.labelMedium,
        )
    }
}

/** 底部阅读栏：阅读进度或奖励提示，可选「下一篇」入口。 */
@Composable
private fun ReadBar(
    progress: Float,
    rewardLabel: String?,
    nextTitle: String?,
    onNextRead: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The background is drawn before the navigation-bar padding, so it extends under the system
    // bar while the row sits above it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface)
            // 顶部分隔线
            .drawBehind {
                drawLine(
                    color = colors.divider,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .maxContentWidth(Dimens.contentMaxWidth)
                .height(Dimens.controlHeight + Dimens.spaceSm * 2)
                .padding(
                    start = AppTheme.layout.gutterStart,
                    top = Dimens.spaceSm,
                    end = AppTheme.layout.gutterEnd,
                    bottom = Dimens.spaceSm,
                ),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceLg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a reward label, progress of 0.98 or more shows the fully-read text.
            // Otherwise the percentage is truncated, so 0.456 shows 45%.
            Text(
                text = rewardLabel ?: if (progress >= 0.98f) "已全部阅读" else "已阅读 ${(100 * progress).toInt()}%",
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTheme.typography.labelMedium,
            )
            if (onNextRead != null && nextTitle != null) {
                // Weight 1.2 against the label's 1 gives the next-article link slightly more
                // width.
                Column(
                    modifier = Modifier
                        .weight(1.2f)
                        .heightIn(min = Dimens.controlHeight)
                        .pressable(onClick = onNextRead),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = "下一篇",
                        color = colors.onSurface,
                        style = AppTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = nextTitle,
                        color = colors.textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.caption,
                    )
                }
            }
        }
    }
}

/** 按最后一个可见项在视口中露出的比例计算滚动进度 */
private fun computeScrollProgress(state: LazyListState): Float {
    val layoutInfo = state.layoutInfo
    val totalItems = layoutInfo.totalItemsCount
    if (totalItems == 0) return 0f
    // No visible item, such as before the first layout, counts as zero progress.
    val visible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return 0f
    // This is how far past the item's top the viewport end reaches, clamped to the item's size.
    // For example, a viewport ending at 1000 and an item at offset -1500 give 2500; with a size of
    // 4000 that is 2500/4000 = 0.625.
    val itemOffset = (layoutInfo.viewportEndOffset - visible.offset).coerceIn(0, visible.size)
    return readProgressFraction(visible.index, visible.size, itemOffset, totalItems)
}

/** 阅读进度（0..1） */
internal fun readProgressFraction(index: Int, size: Int, offset: Int, totalItems: Int): Float =
    if (totalItems <= 0 || size <= 0) 0f
    else ((index + (offset.toFloat() / size)) / totalItems).coerceIn(0f, 1f)

/** 首个正文块（段落，或非标题的 HTML 块）的下标；没有则为 -1 */
private fun findFirstBodyBlockIndex(blocks: List<ArticleBlock>): Int {
    var i = 0
    for (b in blocks) {
        // Images, quotes, Markdown headings and whole-heading HTML blocks are skipped. For
        // example, [Heading, Image, Paragraph] gives 2.
        if (b is ArticleBlock.Paragraph || (b is ArticleBlock.Html && !HEADING_BLOCK.matches(b.html))) {
            return i
        }
        i++
    }
    return -1
}

/** `**文本**` → 加粗 Span，其余原样保留 */
private fun String.toBoldAnnotatedString(): AnnotatedString {
    // Text without markers skips building spans.
    if (!contains("**")) return AnnotatedString(this)
    return buildAnnotatedString {
        var i = 0
        while (i < this@toBoldAnnotatedString.length) {
            // Markers are paired from left to right. For example, "a **b** c **d" gives "a ", a
            // bold "b", then " c **d" with the unmatched marker kept as literal text.
            val open = indexOf("**", i)
            val close = if (open < 0) -1 else indexOf("**", open + 2)
            if (open < 0 || close < 0) {
                append(substring(i))
                break
            }
            append(substring(i, open))
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(substring(open + 2, close)) }
            // Resumes after the closing marker, so "****" produces an empty bold span.
            i = close + 2
        }
    }
}

/**
 * Returns blocks in the order they appear in the body. Any tag at all sends the whole body down
 * the HTML path, so Markdown syntax mixed with HTML is not parsed.
 */
internal fun parseArticleBody(body: String): List<ArticleBlock> {
    // 含 HTML 标签：按 <img> 切出插图块，其余文本按段落边界切成 HTML 块
    if (body.contains(HTML_TAG)) {
        val blocks = mutableListOf<ArticleBlock>()
        var cursor = 0
        // The text between images goes through addParagraphs before each image, and the cursor
        // moves past the tag, so no text is repeated or lost.
        for (m in IMG_TAG.findAll(body)) {
            val beforeMatch = body.substring(cursor, m.range.first)
            blocks.addParagraphs(beforeMatch)
            // Only a quoted alt is read, and only from the matched tag; a missing alt gives "".
            val altMatch = Regex("""\balt\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE).find(m.value)
            blocks += ArticleBlock.Image(altMatch?.groupValues?.get(1) ?: "", m.groupValues[1])
            cursor = m.range.last + 1
        }
        // The text after the last image, or the whole body when there are no images.
        blocks.addParagraphs(body.substring(cursor))
        return blocks
    }

    // 纯文本 / 简易 Markdown：逐行解析
    return body
        .split('\n')
        .map(String::trim)
        .filter { it.isNotEmpty() }
        .map { line ->
            val image = MARKDOWN_IMAGE.find(line)
            when {
                // The image syntax must fill the whole trimmed line; an image with text around it
                // stays a paragraph.
                image != null -> ArticleBlock.Image(
                    alt = image.groupValues[1].ifBlank { "示意图" },
                    url = image.groupValues[2],
                )
                // trimStart removes every leading '#', so these three branches give the same
                // result, and "#### x" also becomes a Heading.
                line.startsWith("###") -> ArticleBlock.Heading(line.trimStart('#').trim())
                line.startsWith("##") -> ArticleBlock.Heading(line.trimStart('#').trim())
                line.startsWith("#") -> ArticleBlock.Heading(line.trimStart('#').trim())
                // Only the marker is removed; a "- " after it is kept.
                line.startsWith(">") -> ArticleBlock.Quote(line.trimStart('>').trim())
                else -> ArticleBlock.Paragraph(line.removePrefix("- ").trim())
            }
        }
}

/** 按段落边界（</p>、</h*>）切分 HTML，去掉标签后仍有文字的段作为 HTML 块加入 */
private fun MutableList<ArticleBlock>.addParagraphs(segment: String) {
    // Limit 0 means no limit on the number of parts. A segment whose text is blank once tags are
    // stripped, such as "<p></p>" or the empty tail after the last break, is dropped.
    for (part in PARAGRAPH_BREAK.split(segment, 0)) {
        if (!HTML_TAG.replace(part, "").isBlank()) {
            add(ArticleBlock.Html(part.trim()))
        }
    }
}
