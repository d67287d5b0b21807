/*
 * Renders the reading directory: a nav bar with a search action, then a pull-to-refresh area
 * holding one lazy list of category filters, error banners, a loading or empty placeholder,
 * article rows and a pagination footer. Each user action goes out through a callback parameter.
 * The screen reads ReadingState and keeps only the list scroll position and the last seen filter
 * key as its own state. Values from the brand style decide the card gap and how many articles
 * share a row. A message in state is passed to the message host and then reported back through
 * onConsumeMessage.
 */
package app.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.locals.AppLocals
import app.model.StylePage
import app.theme.AppTheme
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppIcon
import app.ui.components.IdValueHelper
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.categoryButtons
import app.ui.components.directoryArticle
import app.ui.components.dimens
import app.ui.components.offlineBanner
import app.ui.components.pageWidth

/**
 * onRetry defaults to onRefresh, so both error banners start a full refresh unless the caller
 * supplies another handler.
 */
@Composable
fun ReadingScreen(
    state: ReadingState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectCategory: (String?) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenWallet: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenHouseAd: (String) -> Unit,
    onBack: (() -> Unit)?,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = onRefresh,
) {
    val style = AppLocals.BrandStyle.current
    val colors = AppTheme.colors
    // The card gap is the reading page style's item_gap, with pageState's item_gap passed as the
    // second argument to getNumber. The number is used as dp.
    val dims = dimens().copy(
        cardGap = style.pageStyle("reading").getNumber("item_gap", style.pageState.getNumber("item_gap")).dp,
    )
    val messageState = LocalAppMessage.current
    // columns sets how many entries are chunked into each row and is also passed to the loading
    // skeleton. chunked requires it to be at least 1.
    val columns = style.pageStyleFor(StylePage.Reading).columns

    val listState = rememberLazyListState()
    // Joins category id, sort and direction with colons. For example, no category, sort "date" and
    // direction "desc" give "null:date:desc", so a change to any of the three produces a new key.
    val key = state.selectedCategoryId + ":" + state.sort + ":" + state.direction
    // rememberSaveable keeps the last key across recreation, so a restored screen does not scroll
    // again. On first composition it equals key and no scroll happens.
    val keyState = rememberSaveable { mutableStateOf(key) }
    // Scroll back to the top when the category or sort order changes.
    LaunchedEffect(key) {
        // keyState is updated only after the scroll finishes, so relaunching with an unchanged key
        // does nothing.
        if (key != keyState.value) {
            listState.scrollToItem(0)
            keyState.value = key
        }
    }

    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val pageStyle = style.pageStyle("reading")
        AppNavBar(
            title = pageStyle.title,
            subtitle = pageStyle.subtitle.takeUnless { it.isBlank() },
            onBack = onBack,
            screenId = "reading-screen.reading-screen.header",
            callbacks = mapOf(
                "search" to onOpenSearch,
            ),
            actions = {
                AppIconButton(
                    icon = AppIcons.instance.search,
                    contentDescription = "搜索阅读知识",
                    onClick = onOpenSearch,
                )
            },
        )

        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            val categories = state.categories
            val categoryNames = listOf("全部") + categories.map { it.name }
            // indexOfFirst returns -1 when nothing matches, including a null selection, so adding
            // 1 maps that case to index 0, the leading "全部" name. A match at position 2 becomes 3.
            val selectedIndex = (categories.indexOfFirst { it.id == state.selectedCategoryId }) + 1
            // Uses the same +1 offset as categoryNames and marks every category whose id is in
            // filterKeys, apart from which one is selected.
            val highlighted = categories.mapIndexedNotNull { index, category ->
                val selected = state.filterKeys.contains(category.id)
                if (selected) index + 1 else null
            }

            val refreshError = state.categoriesError
            val entriesError = state.error
            // Groups entries into rows of columns items. For example, 5 entries with 2 columns
            // give rows of sizes 2, 2 and 1.
            val rows = state.entries.chunked(columns)

            LazyColumn(
                modifier = pageWidth(Modifier).fillMaxSize().testTag("curation-directory"),
                state = listState,
                contentPadding = PaddingValues(
                    start = dims.padX,
                    top = dims.contentTop,
                    end = dims.padRight,
                    bottom = dims.bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(dims.cardGap),
            ) {
                item(key = "filters") {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        categoryButtons(
                            names = categoryNames,
                            selectedIndex = selectedIndex,
                            onSelect = { index ->
                                onSelectCategory(if (index == 0) null else categories[index - 1].id)
                            },
                            highlightedIndexes = highlighted,
                        )
                    }
                }

                if (refreshError != null) {
                    item(key = "categories-error") {
                        offlineBanner(onRetry = onRetry, message = "分类加载失败：$refreshError")
                    }
                }
                // The entries error banner is shown in every layout.
                if (entriesError != null) {
                    item(key = "directory-error") {
                        offlineBanner(onRetry = onRetry, message = entriesError)
                    }
                }
                // The skeleton takes priority. The empty placeholder appears only when not
                // loading, with no entries and no entries error, so an error banner is never
                // paired with the empty text.
                if (state.isLoading) {
                    item(key = "directory-loading") { PageSkeleton(AppIcon.Reading, lines = 2, columns = columns) }
                } else if (state.entries.isEmpty() && entriesError == null) {
                    item(key = "directory-empty") {
                        emptySurface(
                            pageId = "reading",
                            instructionKey = "empty",
                            stableId = "directory-empty",
                            label = "当前分类下还没有下载到的行业文章。",
                        )
                    }
                }
                itemsIndexed(
                    rows,
                    key = { index, row -> "reading-list-" + IdValueHelper.toIdValue(row.first().id, index) },
                    contentType = { _, _ -> null },
                ) { _, row ->
                    val single = columns == 1
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(dims.columnGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { article ->
                            directoryArticle(
                                entry = article,
                                single = single,
                                onClick = { onOpenArticle(article.id) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // One weighted Spacer is added however many slots are short. With three
                        // columns and one article, the article and the spacer each take half the
                        // width.
                        if (row.size < columns) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // The footer shows only once entries exist. Its hasItems is false while loading,
                // while refreshing, or when there is an entries error.
                if (state.entries.isNotEmpty()) {
                    item(key = "directory-pagination") {
                        PaginationFooter(
                            hasMore = state.isHasMore,
                            isLoadingMore = state.isLoadingMore,
                            error = state.moreError,
                            page = state.page,
                            onLoadMore = onLoadMore,
                            hasItems = !state.isLoading && !state.isRefreshing && state.error == null,
                        )
                    }
                }
            }
        }
    }

    // The effect is keyed by the message, so each new message restarts it. onConsumeMessage runs
    // after show returns, so the state clears the message only after the message host has received
    // it.
    state.message?.let { message ->
        LaunchedEffect(message) {
            messageState.show(message)
            onConsumeMessage()
        }
    }
}
