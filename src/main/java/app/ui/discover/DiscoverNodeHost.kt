/*
 * Renders one discover-page node, chosen by its simple type, from a DiscoverState and callbacks
 * given at construction. Each invoke copies the node settings with the node id added under "key"
 * and wraps the copy in a MenuBlock. It then sends "tasks", "reading" and "products" straight to
 * CollectionBlock and returns. Any other type renders only when hasContent holds, as a styled
 * column with an optional section head followed by a notice ticker, carousel, menu tiles or
 * sign-in row. For each section, the state's loading, list and error fields decide whether it
 * appears, whether a skeleton stands in and whether an offline banner follows.
 */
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
import app.locals.LocalBrandStyle
import org.json.JSONObject
import app.ui.builder.BusinessItem
import app.ui.components.ComponentStyleScope
import app.ui.components.SectionHead
import app.ui.components.SkeletonKind
import app.ui.components.PageSkeleton
import app.ui.components.applyStyleModifier
import app.ui.components.componentStyle
import app.ui.components.OfflineBanner

/**
 * The three menu callbacks onMenuA, onMenuB and onMenuC reach only discoverTilesEntry, while
 * onRetry is shared by every offline banner this class draws.
 */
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
) {
    @Composable
    operator fun invoke(node: UiNode) {
        // Parsing the string form builds a separate JSONObject, so putting "key" leaves
        // node.settings unchanged.
        val settings = JSONObject(node.settings.json.toString()).put("key", node.id)
        // Title, show flags and values such as title_gap and more_text are read from this copy.
        val block = MenuBlock(settings)
        val type = node.simpleType
        // A section counts as present while it loads, when it has data, or when it has an error,
        // so an error banner can still show over an empty list. Sign-in needs only its capability,
        // menus always show and unknown types never do. Example: notices empty, not loading,
        // noticesError set gives true.
        val hasContent = when (type) {
            "notice" -> state.isNoticesLoading || state.notices.isNotEmpty() || state.noticesError != null
            "products" -> state.flags.isEnabled(CapabilityKind.Shop) && (state.isProductsLoaded || state.products.isNotEmpty() || state.productsError != null)
            "carousel" -> state.isBannersLoading || state.banners.any { it.isVisibleTo(state.flags) } || state.bannersError != null
            "menus" -> true
            "tasks" -> state.flags.isEnabled(CapabilityKind.Task) && (state.isTasksLoading || state.tasks.isNotEmpty() || state.tasksError != null)
            "reading" -> state.flags.isEnabled(CapabilityKind.Reading) && (state.isEntriesLoading || state.entries.isNotEmpty() || state.error != null)
            "sign_in" -> state.flags.isEnabled(CapabilityKind.SignIn)
            else -> false
        }
        // These three types return before the hasContent check, so its result is never used for
        // them.
        val sectionBlock = type in listOf("tasks", "reading", "products")
        if (sectionBlock) {
            // The state is passed only in inspection mode, such as tooling previews, and is null
            // at runtime. onMore maps tasks and reading to their screens and sends everything else
            // to onProducts.
            CollectionBlock(
                node = node,
                index = state.contentRevision,
                onOpenTask = onItemClick,
                onOpenArticle = onItemSelect,
                onOpenProduct = onItemAction,
                onMore = when (type) {
                    "tasks" -> onTasks
                    "reading" -> onReading
                    else -> onProducts
                },
                discoverState = state.takeIf { LocalInspectionMode.current },
            )
            return
        }
        // Nothing is emitted at all, not even spacing, for a section with nothing to show.
        if (!hasContent) return
        // Both wrappers receive node.path, tying this section's item and style lookups to its node
        // path.
        BusinessItem(node.path) {
            ComponentStyleScope(prefix = node.path) {
                // Missing page-state values fall back to 0, so items sit flush and sections get no
                // bottom padding.
                val itemGap = LocalBrandStyle.current.getPageState().readIntOr("item_gap", 0).dp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .applyStyleModifier(componentStyle("section"))
                        .padding(bottom = LocalBrandStyle.current.getPageState().readIntOr("section_gap", 0).dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (block.isShowTitle) {
                        // When isShowMore is off, the head gets a null action label.
                        val moreText = if (block.isShowMore) block.readString("more_text") else null
                        // Only products, tasks and reading map to an action here, and those types
                        // have already returned, so every head drawn here gets a null onAction.
                        SectionHead(
                            title = block.title.orEmpty(),
                            actionLabel = moreText,
                            onAction = when (type) {
                                "products" -> onProducts
                                "tasks" -> onTasks
                                "reading" -> onReading
                                else -> null
                            },
                        )
                        // The spacer after the head uses title_gap from the block settings, 0 dp
                        // if missing.
                        Spacer(Modifier.size(block.readIntOr("title_gap", 0).dp))
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(itemGap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only notice, carousel, menus and sign_in reach this point, because the
                        // three list types returned earlier and any other type fails hasContent.
                        when (type) {
                            "notice" -> {
                                // The ticker and the error banner are independent, so a section
                                // can show both, or only the banner.
                                if (state.notices.isNotEmpty()) {
                                    // Without a notice handler, a selection calls the fallback and
                                    // the id is dropped.
                                    discoverNoticeTicker(
                                        notices = state.notices,
                                        onNoticeSelect = { id ->
                                            if (onNoticeSelect != null) onNoticeSelect(id) else onNoticeFallback()
                                        },
                                    )
                                }
                                state.noticesError?.let { OfflineBanner(onRetry = onRetry, message = it) }
                            }

                            "carousel" -> {
                                // The skeleton appears only on a first load with no banners;
                                // during a reload with three visible banners, those three stay on
                                // screen.
                                if (state.isBannersLoading && state.banners.isEmpty()) {
                                    PageSkeleton(SkeletonKind.Asset, rows = 1)
                                } else {
                                    // This uses the same visibility filter as hasContent, so the
                                    // carousel receives exactly the banners counted there.
                                    DiscoverCarousel(
                                        block = block,
                                        items = state.banners.filter { it.isVisibleTo(state.flags) },
                                        onOpen = onSlide,
                                    )
                                }
                                state.bannersError?.let { OfflineBanner(onRetry = onRetry, message = it) }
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
                                // Unlike the carousel, sign-in shows the skeleton whenever it is
                                // loading, even if data exists.
                                if (state.isSignInLoading) {
                                    PageSkeleton(SkeletonKind.Asset, rows = 1)
                                } else {
                                    DiscoverSignInRow(state = state, onOpenSignIn = onSignIn)
                                }
                                // The error banner is added below either the skeleton or the row.
                                state.signInError?.let { OfflineBanner(onRetry = onRetry, message = it) }
                            }
                        }
                    }
                }
            }
        }
    }
}
