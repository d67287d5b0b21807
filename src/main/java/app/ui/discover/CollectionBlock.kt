/*
 * Renders home-screen collection sections for tasks, reading entries and products inside one
 * shared titled section layout. CollectionBlock hands a ready DiscoverState to CollectionSample
 * when one is given. Otherwise, if the session enables the matching feature, it takes a
 * RequestCache and a per-node HomeViewModel from the current ViewModelStoreOwner and draws that
 * model's page. Both view models live in the same store, so all blocks under one owner share a
 * single RequestCache, while each node path and settings pair gets its own HomeViewModel. The
 * "mode" setting picks the layout: "grid" gives two columns, any other value gives one.
 */
package app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.model.CapabilityKind
import app.model.TreeNode
import app.ui.components.AppIcon
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.SectionHead
import app.ui.components.applyStyleModifier
import app.ui.components.componentStyle
import app.ui.components.directoryArticle
import app.ui.components.directoryProduct
import app.ui.components.offlineBanner
import app.ui.locals.AppLocals
import app.ui.task.TaskScreens

/**
 * Блок подборки: home.tasks/home.reading/home.products,
 * раздел с заголовком (`show_title`/`title`), плашкой ошибки загрузки
 * (`offlineBanner`) и пагинацией (`PaginationFooter`) для каталога товаров.
 * Страницу держит [HomeViewModel], общий кеш запросов — [RequestCache].
 */
@Composable
fun CollectionBlock(
    node: TreeNode,
    index: Int,
    onOpenTask: (String) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onMore: () -> Unit,
    discoverState: DiscoverState? = null,
) {
    // Если выборка уже передана, рисуем её напрямую, без собственного `HomeViewModel`.
    discoverState?.let { state ->
        CollectionSample(node, state, onOpenTask, onOpenArticle, onOpenProduct, onMore)
        // Returning here means the sample path never checks isFeatureEnabled and never creates a
        // view model.
        return
    }
    val sdkHost = AppLocals.sdkHost.current
    val type = node.type
    // Any type other than the two named ones falls to Shop, including "home.products" and unknown
    // types, so such nodes are gated by the shop feature.
    val feature = when (type) {
        "home.tasks" -> CapabilityKind.Task
        "home.reading" -> CapabilityKind.Reading
        else -> CapabilityKind.Shop
    }
    // Returning before the viewModel calls means a disabled feature creates no view models for
    // this node.
    if (!AppLocals.sessionState.current.isFeatureEnabled(feature)) {
        return
    }
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
    // check throws IllegalStateException when the composition provides no owner.
    check(viewModelStoreOwner != null) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // Despite its name, this holds CreationExtras, not a factory; the anonymous factories below
    // ignore their extras argument.
    val factory = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
        viewModelStoreOwner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // The fixed key yields one RequestCache per store owner; the factory runs only on the first
    // request, and later calls return the stored instance.
    val sharedRequests =
        viewModel(
            key = "brand-collection-requests",
            modelClass = RequestCache::class,
            factory = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    return RequestCache() as T
                }
            },
            viewModelStoreOwner = viewModelStoreOwner,
            extras = factory,
        )
    // Serialized settings are part of the key, so editing any setting produces a new key and a
    // fresh HomeViewModel with empty state; the previous one stays in the store until the owner
    // clears it.
    val settingsKey = node.settings.json.toString()
    // For example, path "home/1" with settings {"mode":"grid"} gives
    // "collection:home/1:{"mode":"grid"}".
    val key = "collection:${node.path}:$settingsKey"
    val model =
        viewModel(
            key = key,
            modelClass = HomeViewModel::class,
            factory = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // sdkHost, node and sharedRequests are captured only when the model is first
                    // created; later compositions with the same key reuse that model and the node
                    // it was built with.
                    return HomeViewModel(sdkHost, node, sharedRequests) as T
                }
            },
            viewModelStoreOwner = viewModelStoreOwner,
            extras = factory,
        )
    // Holds the index from the first composition, so the effect can tell its initial run from a
    // real change.
    val launchedIndex = remember { mutableIntStateOf(index) }
    LaunchedEffect(index) {
        // On the first run the stored and current index match, so nothing loads; if index starts
        // at 3 and later becomes 4, the stored value becomes 4 and load() runs once.
        if (launchedIndex.intValue == index) return@LaunchedEffect
        launchedIndex.intValue = index
        model.load()
    }
    // Hides the whole section, title included, when no more can load, there is no error message
    // and the page is empty.
    if (!model.canLoadMore && model.query == null && model.page.isEmpty) {
        return
    }
    val grid = node.settings.readString("mode") == "grid"
    val columns = if (grid) 2 else 1
    val gap = AppLocals.brandStyle.current.pageState.readInt("item_gap").dp
    CollectionLayout(node, onMore) {
        // Пока идёт загрузка и страница ещё пустая, показываем skeleton по типу коллекции.
        if (model.canLoadMore && model.page == CollectionPage()) {
            // Picks the skeleton icon with the same type split as the feature choice above.
            val icon = when (type) {
                "home.tasks" -> AppIcon.Task
                "home.reading" -> AppIcon.Reading
                else -> AppIcon.Product
            }
            PageSkeleton(icon, columns = columns)
        }
        // Tasks ignore columns and always stack one card per line.
        for (task in model.page.tasks) {
            TaskScreens.renderTaskCard(task, { onOpenTask(task.id) })
        }
        // chunked splits entries into rows of columns items: 5 articles in grid mode give rows of
        // 2, 2 and 1.
        for (row in model.page.articles.chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (entry in row) {
                    directoryArticle(
                        entry,
                        fullWidth = columns == 1,
                        onOpen = { onOpenArticle(entry.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a short last row with weighted spacers, so one card in a two-column row
                // keeps half the width instead of stretching.
                for (fillerIndex in 0 until columns - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // Products use the same row chunking and padding as articles.
        for (row in model.page.products.chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (product in row) {
                    directoryProduct(
                        product,
                        fullWidth = columns == 1,
                        onOpen = { onOpenProduct(product.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                for (fillerIndex in 0 until columns - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // A non-null query carries the error text; retry calls load() without loadMore.
        model.query?.let { message ->
            offlineBanner(onRetry = { model.load() }, message = message)
        }
        // Only product collections get pagination, and only while more pages exist or a load is
        // running.
        if (type == "home.products" && (model.page.hasMore || model.loading)) {
            PaginationFooter(
                hasMore = model.page.hasMore,
                loading = model.loading,
                mode = model.selectedTab,
                page = model.page.page,
                onLoadMore = { model.load(loadMore = true) },
                error = !model.canLoadMore && model.query != null,
            )
        }
    }
}

/**
 * Общая обёртка подборки с заголовком секции (`show_title`/`title`/«ещё»). Её
 * использует и живой блок ([CollectionBlock]), и образец ([CollectionSample]).
 */
@Composable
fun CollectionLayout(node: TreeNode, onMore: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Both gaps come from the brand page state and are read as plain integers converted to dp.
    val brand = AppLocals.brandStyle.current
    val settings = node.settings
    val style = componentStyle("section")
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .applyStyleModifier(style)
            .padding(bottom = brand.pageState.readInt("section_gap").dp),
    ) {
        // With show_title off, the heading and its spacer are both skipped, so the content starts
        // at the top.
        if (settings.readBoolean("show_title")) {
            SectionHead(
                title = settings.readString("title"),
                more = if (settings.readBoolean("show_more")) settings.readString("more_text") else null,
                onMore = onMore,
            )
            Spacer(Modifier.height(settings.readInt("title_gap").dp))
        }
        // item_gap spaces the stacked content, which is the same gap the rows use between columns.
        Column(verticalArrangement = Arrangement.spacedBy(brand.pageState.readInt("item_gap").dp)) {
            content()
        }
    }
}

/**
 * Образец подборки: контент берётся из уже загруженной выборки
 * [DiscoverState], без собственной загрузки. На пустой выборке ничего не рисуем.
 */
@Composable
private fun CollectionSample(
    node: TreeNode,
    state: DiscoverState,
    onOpenTask: (String) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onMore: () -> Unit,
) {
    // Emptiness is checked only for the list that matches the type, and unknown types test
    // products.
    val empty = when (node.type) {
        "home.tasks" -> state.tasks.isEmpty()
        "home.reading" -> state.entries.isEmpty()
        else -> state.products.isEmpty()
    }
    if (empty) return
    val settings = node.settings
    val columns = if (settings.readString("mode") == "grid") 2 else 1
    val gap = AppLocals.brandStyle.current.pageState.readInt("item_gap").dp
    CollectionLayout(node, onMore) {
        // A type outside the three branches still draws the frame and title, but no items, because
        // no branch matches.
        when (node.type) {
            "home.tasks" -> {
                // take limits the list to "count" items; 0 draws nothing and a negative count
                // makes take throw IllegalArgumentException.
                for (task in state.tasks.take(settings.readInt("count"))) {
                    TaskScreens.renderTaskCard(task, { onOpenTask(task.id) })
                }
            }
            "home.reading" -> {
                for (row in state.entries.take(settings.readInt("count")).chunked(columns)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        for (entry in row) {
                            directoryArticle(entry, fullWidth = columns == 1, onOpen = { onOpenArticle(entry.id) }, modifier = Modifier.weight(1f))
                        }
                        // Pads a short row so the remaining cards keep their column width.
                        for (i in 0 until columns - row.size) Spacer(Modifier.weight(1f))
                    }
                }
            }
            "home.products" -> {
                // Products are capped by "page_size" rather than "count", unlike tasks and
                // articles.
                for (row in state.products.take(settings.readInt("page_size")).chunked(columns)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        for (product in row) {
                            directoryProduct(product, fullWidth = columns == 1, onOpen = { onOpenProduct(product.id) }, modifier = Modifier.weight(1f))
                        }
                        for (i in 0 until columns - row.size) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
