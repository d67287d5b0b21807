/*
 * Renders the message centre from a MessagesState and hands every user action out through
 * callbacks; it keeps no state of its own. A nav bar shows the unread count, then an optional
 * category filter row, then a pull-to-refresh area. That area shows exactly one of three things: a
 * skeleton, a page-level error, or a lazy list. The list can hold an offline banner above cached
 * items, an empty state, message cards and a pagination footer. Each card draws a MessageRow,
 * whose date goes through formatPublishDate; an internal wrapper applies the same formatting to a
 * nullable string.
 */
package app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.MessageItem
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.FilterRow
import app.feed.OfflineBanner
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonPreset
import app.ui.components.pageWidth
import app.ui.components.pinnedTag
import app.ui.locals.LocalOfflineBannerEnabled
import app.util.DateFormatter

/** 消息中心页：导航栏 + 分类筛选 + 可刷新的消息列表（加载/错误/空态/分页）。 */
@Composable
public fun MessagesScreen(
    state: MessagesState,
    onRefresh: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    /** 点击分类筛选回调（null 表示「全部」）；未提供或无分类时不渲染分类行。 */
    onFilterSelected: ((String?) -> Unit)? = null,
    /** 加载更多回调；非 null 时列表末尾显示分页尾项。 */
    onLoadMore: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // 为 true 时，有缓存列表的错误以离线横幅展示在列表顶部。
    val showOfflineBanner = LocalOfflineBannerEnabled.current
    // 屏幕容器背景透明。
    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only a positive unreadCount produces the count text, so 3 gives "3 条未读消息"; zero or a
        // negative count falls back to the generic hint.
        val subtitle = if (state.unreadCount > 0) "${state.unreadCount} 条未读消息" else "查看公告与消息通知"
        AppNavBar(
            title = "消息中心",
            subtitle = subtitle,
            onBack = onBack,
            blockId = "messages-screen.messages-screen.header",
        )

        // 分类筛选行：首项为「全部」，其后为各分类。
        if (onFilterSelected != null && state.filters.isNotEmpty()) {
            // The label list is one longer than filters because index 0 means "all" and label i
            // maps to filters[i - 1]; onSelect reverses this by sending null for index 0.
            val filterLabels = listOf("全部") + state.filters.map { it.label }
            // A null selectedCode selects index 0. A code found at filter position 2 gives index
            // 3. A code missing from filters makes indexOfFirst return -1, which plus 1 gives 0,
            // so the row falls back to "all" instead of a bad index.
            val selectedIndex = state.selectedCode?.let { code ->
                (state.filters.indexOfFirst { it.code == code } + 1).coerceAtLeast(0)
            } ?: 0
            FilterRow(
                labels = filterLabels,
                selectedIndex = selectedIndex,
                onSelect = { index -> onFilterSelected(if (index == 0) null else state.filters[index - 1].code) },
                modifier = Modifier.fillMaxWidth()
                    .padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd)
                    .padding(top = Dimens.spacing4),
            )
        }

        // 下拉刷新容器。
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The branch order matters: loading wins over everything, so a reload with cached
            // items still shows the skeleton. An error replaces the list only when there are no
            // items. An error with items falls through to the list.
            when {
                // 加载中：骨架屏。
                state.loading -> Column(
                    modifier = Modifier.padding(
                        start = AppTheme.spacing.pageStart,
                        top = AppTheme.spacing.pageVertical,
                        end = AppTheme.spacing.pageEnd,
                        bottom = AppTheme.spacing.pageVertical,
                    ),
                ) {
                    PageSkeleton(SkeletonPreset.Record)
                }
                // 错误且无缓存列表：页级错误视图。
                state.error != null && state.items.isEmpty() -> ScrollColumn {
                    // The same onRetry is used here and by the offline banner, so both error paths
                    // trigger the same retry.
                    ErrorState(
                        message = state.error,
                        onRetry = onRetry,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.pageWidth().fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = AppTheme.spacing.pageStart,
                        top = Dimens.spacing16,
                        end = AppTheme.spacing.pageEnd,
                        bottom = AppTheme.spacing.contentBottomInset,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.listGap),
                ) {
                    // 缓存兜底：离线横幅置顶，仍渲染下方缓存列表。
                    if (state.error != null && state.items.isNotEmpty() && showOfflineBanner) {
                        // The banner needs both cached items and LocalOfflineBannerEnabled; when
                        // that local is false, an error with cached items shows only the list,
                        // with no error text at all. The fixed keys "offline", "empty" and "more"
                        // must not equal any message id, since a lazy list rejects duplicate keys.
                        item(key = "offline") {
                            OfflineBanner(
                                message = state.error,
                                onRetry = onRetry,
                            )
                        }
                    }

                    // When this branch is reached, items being empty implies error is null,
                    // because an error with no items was taken by the page-level error branch. So
                    // the empty state and the offline banner never appear together.
                    if (state.items.isEmpty()) {
                        // 空态。
                        item(key = "empty") {
                            EmptyState(
                                title = "暂无消息",
                                subtitle = "平台公告和业务通知会显示在这里",
                                modifier = Modifier.fillMaxWidth().padding(top = Dimens.spacing24),
                            )
                        }
                    } else {
                        // Message ids must be unique within items, because the lazy list uses them
                        // as keys and fails on duplicates; stable keys also keep each card's state
                        // tied to its message when pages are appended.
                        items(
                            count = state.items.size,
                            // 以消息 id 作为稳定 key。
                            key = { index -> state.items[index].id },
                        ) { index ->
                            val item = state.items[index]
                            // The click passes the item's id, not its index, so opening a detail
                            // does not depend on the card's position in a list that refresh or
                            // paging may change.
                            AppCard(
                                onClick = { onOpenDetail(item.id) },
                                blockId = "messages-screen.messages-screen.card",
                            ) {
                                MessageRow(item)
                            }
                        }

                        // 分页尾项。
                        if (onLoadMore != null) {
                            // The footer is added only when onLoadMore is provided and items is
                            // non-empty. In this branch loading is already false, so enabled in
                            // effect turns off only while a refresh is running.
                            item(key = "more") {
                                PaginationFooter(
                                    hasMore = state.hasMore,
                                    loadingMore = state.loadingMore,
                                    loadMoreError = state.moreError,
                                    loadedCount = state.page,
                                    onLoadMore = onLoadMore,
                                    enabled = !state.loading && !state.refreshing,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 消息行：左侧图标块 + 置顶标签/分类/日期 + 标题 + 摘要 + 尾箭头。 */
@Composable
private fun MessageRow(item: MessageItem) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp tile with 11dp corners holds an 18dp bell tinted with the accent colour.
        Box(
            modifier = Modifier.size(36.dp).background(colors.accentContainer, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ConfiguredIcon(AppIcons.Bell, null, Modifier.size(18.dp), colors.accent)
        }
        // weight(1f) gives this column all the width left between the icon tile and the chevron,
        // so long text wraps or is cut off instead of pushing the chevron out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The meta line shows the pinned tag (only for pinned items), then the category, then
            // the date. A null, empty or blank category is shown as "消息".
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 置顶标签。
                if (item.isPinned) pinnedTag()
                // 分类为空或空白时回落为「消息」。
                ConfiguredText(
                    item.category?.takeIf { it.isNotBlank() } ?: "消息",
                    style = AppTheme.type.caption,
                    color = colors.accentText,
                    maxLines = 1,
                )
                // This can be an empty string when the formatted date is too short, which leaves
                // an empty text slot after the category.
                ConfiguredText(
                    text = item.publishTime.formatPublishDate(),
                    style = AppTheme.type.caption,
                    color = colors.textTertiary,
                    maxLines = 1,
                )
            }
            // The title is capped at two lines and ends with an ellipsis when it overflows.
            ConfiguredText(
                text = item.title,
                style = AppTheme.type.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // 摘要非空白才展示。
            val summary = item.summary
            // A null, empty or whitespace-only summary is skipped entirely, so no empty slot takes
            // spacing in the column.
            if (!summary.isNullOrBlank()) {
                ConfiguredText(
                    text = summary,
                    style = AppTheme.type.bodyMedium,
                    color = colors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // 尾箭头提示进入详情。
        ConfiguredIcon(AppIcons.ChevronRight, null, Modifier.size(15.dp), colors.textTertiary)
    }
}

/** 日期展示：格式化后去掉前 5 个字符并加「 发布」后缀；格式化结果不足 16 个字符时返回空串。 */
private fun String.formatPublishDate(): String {
    // The receiver is passed to DateFormatter.format unchanged; the wrapper below turns null into
    // an empty string before calling this.
    val isoDateTime = DateFormatter.format(this)
    // The length guard makes substring(5) safe. A 16-character result keeps its last 11 characters
    // plus " 发布", while a 15-character result returns "". A result longer than 16 keeps everything
    // after its first 5 characters.
    return if (isoDateTime.length >= 16) "${isoDateTime.substring(5)} 发布" else ""
}

/** The publish date of a message detail, formatted as in the list. */
@JvmName("formatDetailPublishDate")
internal fun formatPublishDate(publishedAt: String?): String = publishedAt.orEmpty().formatPublishDate()
