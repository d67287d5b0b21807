/*
 * Renders the home page's template nodes inside a lazy list item. The nodes come from
 * nodesForPage("home") on the BrandStyle. TemplateRenderer hands each node to a DiscoverNodeHost
 * that carries the shared DiscoverState and the callbacks given to the constructor. The class only
 * holds and forwards these callbacks and keeps no state of its own.
 */
package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.BrandStyle
import app.model.DiscoveryBanner
import app.ui.builder.TemplateRenderer

class HomeItemContent(
    private val homeViewModel: DiscoverState,
    private val navigator: BrandStyle,
    private val onOpenTask: (String) -> Unit,
    private val onArticleClick: (String) -> Unit,
    private val onOpenProduct: (String) -> Unit,
    private val onOpenTasks: () -> Unit,
    private val onOpenReading: () -> Unit,
    private val onOpenProducts: () -> Unit,
    private val onOpenBanner: (DiscoveryBanner) -> Unit,
    private val onRetry: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onOpenNotice: ((String) -> Unit)?,
    private val onOpenMessages: () -> Unit,
    private val onOpenWallet: () -> Unit,
    private val onOpenInvite: () -> Unit,
    private val onOpenScan: () -> Unit,
) {
    @Composable
    fun RenderItem(scope: LazyItemScope) {
        // onMenuA, onMenuB and onMenuC receive onOpenWallet, onOpenInvite and onOpenScan in that
        // order. onOpenMessages goes in as onNoticeFallback, next to the nullable onOpenNotice.
        TemplateRenderer(navigator.nodesForPage("home")) { node ->
            DiscoverNodeHost(
                state = homeViewModel,
                onItemClick = onOpenTask,
                onItemSelect = onArticleClick,
                onItemAction = onOpenProduct,
                onTasks = onOpenTasks,
                onReading = onOpenReading,
                onProducts = onOpenProducts,
                onSlide = onOpenBanner,
                onRetry = onRetry,
                onSignIn = onSignIn,
                onNoticeSelect = onOpenNotice,
                onNoticeFallback = onOpenMessages,
                onMenuA = onOpenWallet,
                onMenuB = onOpenInvite,
                onMenuC = onOpenScan,
            ).invoke(node)
        }
    }
}
