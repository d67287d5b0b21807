package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.BrandStyle
import app.ui.builder.renderNodes

/**
 * Holds the home screen's callbacks and passes them unchanged to a DiscoverNodeHost for every node
 * on the "home" page.
 */
class HomeItemContent(
    private val homeViewModel: DiscoverState,
    private val navigator: BrandStyle,
    private val onMarketplaceClick: (String) -> Unit,
    private val onArticleClick: (String) -> Unit,
    private val onBoostClick: (String) -> Unit,
    private val onOpenSupport: () -> Unit,
    private val onOpenNotifications: () -> Unit,
    private val onOpenTaskForm: () -> Unit,
    private val onEditTask: (String) -> Unit,
    private val onOpenArticleForm: () -> Unit,
    private val onOpenProductForm: () -> Unit,
    private val onEditProduct: (String) -> Unit,
    private val onOpenMessages: () -> Unit,
    private val onOpenWallet: () -> Unit,
    private val onOpenBoosts: () -> Unit,
    private val onSignIn: () -> Unit,
) {
    @Composable
    fun RenderItem(scope: LazyItemScope) {
        // A new DiscoverNodeHost is built for each node, so every node gets the same view model
        // and callbacks. Add any new callback both here and in the constructor.
        renderNodes(navigator.nodesForPage("home")) { node ->
            DiscoverNodeHost(
                homeViewModel = homeViewModel,
                onMarketplaceClick = onMarketplaceClick,
                onArticleClick = onArticleClick,
                onBoostClick = onBoostClick,
                onOpenSupport = onOpenSupport,
                onOpenNotifications = onOpenNotifications,
                onOpenTaskForm = onOpenTaskForm,
                onEditTask = onEditTask,
                onOpenArticleForm = onOpenArticleForm,
                onOpenProductForm = onOpenProductForm,
                onEditProduct = onEditProduct,
                onOpenMessages = onOpenMessages,
                onOpenWallet = onOpenWallet,
                onOpenBoosts = onOpenBoosts,
                onSignIn = onSignIn,
            ).renderNode(node)
        }
    }
}
