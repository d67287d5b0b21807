package app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import app.model.CapabilityKind
import app.model.DiscoveryBanner
import app.model.MenuBlock
import app.model.UiNode
import o0.LocalAppStyle
import org.json.JSONObject
import app.ui.builder.BusinessItem
import app.ui.components.ComponentStyleScope
import app.ui.components.SectionHead
import app.ui.components.SkeletonKind
import app.ui.components.SkeletonRows
import app.ui.components.componentStyle
import app.ui.components.offlineBanner
import app.ui.components.rememberComponentStyle

internal class DiscoverNodeHost(
    private val state: DiscoverState,
    private val onItemClick: (String) -> Unit,
    private val onItemSelect: (String) -> Unit,
    private val onItemAction: (String) -> Unit,
    private val onTasks: () -> Unit,
    private val onReading: () -> Unit,
    private val onProducts: () -> Unit,
    private val onSlide: (DiscoveryBanner) -> Unit,
    private val onRetry: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onNoticeSelect: ((String) -> Unit)?,
    private val onNoticeFallback: () -> Unit,
    private val onMenuA: () -> Unit,
    private val onMenuB: () -> Unit,
    private val onMenuC: () -> Unit,
) : @Composable (UiNode) -> Unit {
    @Composable
    override fun invoke(node: UiNode) {
        // Parsing the string form builds a separate JSONObject, so putting "key" leaves
        // node.props.settings unchanged.
        val settings = JSONObject(node.props.settings.toString()).put("key", node.id)
        val block = MenuBlock(settings)
        // A block counts as present while loading, once it has data, or after an error. Unknown
        // types are false and never drawn.
        val hasContent = when (block.type) {
            "notice" -> state.isNoticesLoading || state.notices.isNotEmpty() || state.noticesError != null
            "products" -> state.contentRevision.isEnabled(CapabilityKind.Shop) && (state.isProductsLoaded || state.products.isNotEmpty() || state.productsError != null)
            "carousel" -> state.isBannersLoading || state.banners.any { it.isVisibleTo(state.contentRevision) } || state.bannersError != null
            "menus" -> block.getList("items").any { it.isTileVisibleEntry(state) }
            "tasks" -> state.contentRevision.isEnabled(CapabilityKind.Task) && (state.isTasksLoading || state.tasks.isNotEmpty() || state.tasksError != null)
            "reading" -> state.contentRevision.isEnabled(CapabilityKind.Reading) && (state.isEntriesLoading || state.entries.isNotEmpty() || state.error != null)
            "sign_in" -> state.contentRevision.isEnabled(CapabilityKind.SignIn)
            else -> false
        }
        // Tasks, reading and products render through CollectionBlock and return before the
        // hasContent check, so that check never hides them.
        val sectionBlock = block.type in listOf("tasks", "reading", "products")
        if (sectionBlock) {
            CollectionBlock(
                item = node,
                columnCount = state.columnCount,
                onItemClick = onItemClick,
                onItemSelect = onItemSelect,
                onItemAction = onItemAction,
                onMoreClick = when (block.type) {
                    "tasks" -> onTasks
                    "reading" -> onReading
                    else -> onProducts
                },
                discoverState = state.takeIf { LocalInspectionMode.current },
            )
            return
        }
        // A block with nothing to show draws nothing, not even its title or section padding.
        if (!hasContent) return
        BusinessItem(path = node.path) {
            ComponentStyleScope(path = node.path) {
                // Read here, outside the Column, and reused as the spacing between the block's
                // children.
                val itemGap = LocalAppStyle.current.pageState.readFloat("item_gap").dp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .componentStyle(rememberComponentStyle("section"))
                        .padding(bottom = LocalAppStyle.current.pageState.readFloat("section_gap").dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (block.isShowTitle) {
                        // The more link text is shown only when both the title and isShowMore are
                        // set.
                        val moreText = if (block.isShowMore) block.getString("more_text") else null
                        SectionHead(
                            title = block.title,
                            moreText = moreText,
                            onMore = when (block.type) {
                                "products" -> onProducts
                                "tasks" -> onTasks
                                "reading" -> onReading
                                else -> null
                            },
                        )
                        // The title_gap spacer goes with the title, so untitled blocks start
                        // flush.
                        Spacer(Modifier.size(block.getFloat("title_gap").dp))
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(itemGap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        when (block.type) {
                            "notice" -> {
                                if (state.notices.isNotEmpty()) {
                                    discoverNoticeTicker(
                                        notices = state.notices,
                                        onNoticeSelect = { id ->
                                            if (onNoticeSelect != null) onNoticeSelect(id) else onNoticeFallback()
                                        },
                                    )
                                }
                                // The error banner is drawn after the ticker, so stale notices and
                                // an error can show together.
                                state.noticesError?.let { offlineBanner(onRetry = onRetry, walletErrorName = it) }
                            }

                            "carousel" -> {
                                // The skeleton appears only on the first load. A reload that
                                // already has banners keeps showing them.
                                if (state.isBannersLoading && state.banners.isEmpty()) {
                                    SkeletonRows(SkeletonKind.Asset)
                                } else {
                                    DiscoverCarousel(
                                        block = block,
                                        banners = state.banners.filter { it.isVisibleTo(state.contentRevision) },
                                        onSlide = onSlide,
                                    )
                                }
                                state.bannersError?.let { offlineBanner(onRetry = onRetry, walletErrorName = it) }
                            }

                            "menus" -> discoverTilesEntry(
                                block,
                                state,
                                onReading,
                                onProducts,
                                onMenuA,
                                onMenuB,
                                onTasks,
                                onSignIn,
                                onMenuC,
                            )

                            "sign_in" -> {
                                // The skeleton replaces the row on every load, including reloads
                                // that already had data.
                                if (state.isSignInLoading) {
                                    SkeletonRows(SkeletonKind.Asset)
                                } else {
                                    DiscoverSignInRow(state = state, onSignIn = onSignIn)
                                }
                                state.signInError?.let { offlineBanner(onRetry = onRetry, walletErrorName = it) }
                            }
                        }
                    }
                }
            }
        }
    }
}
