/*
 * Reads the view model's state and runs two one-shot effects keyed on redirect and pageError. It
 * then hands the state and the model's callbacks to CouponContent. The LazyListScope builders
 * below fill the list for each mode, and each picks loading, error, empty or content by checking
 * which state fields are set and whether the list is empty.
 */
package coupon

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalUriHandler
import app.model.localizeStatus
import app.theme.AppTheme
import app.ui.components.AppCard
import app.ui.components.ConfiguredText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.PaginationFooter
import app.util.DateFormatter

/**
 * Coupon pages: the activity list, an activity's detail, my claims and a claim's detail, chosen by
 * the view model's mode. A successful claim opens the redirect_url it answered with.
 */
@Composable
fun CouponScreen(viewModel: ClaimViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    val state = viewModel.state
    val appMessage = LocalAppMessage.current
    val uriHandler = LocalUriHandler.current
    // The third-party page is opened once; consuming the link keeps a recomposition from opening
    // it again.
    LaunchedEffect(state.redirect) {
        val url = state.redirect ?: return@LaunchedEffect
        // consumeRedirect runs whether or not the open succeeded, so a failed link is not tried
        // again.
        runCatching { uriHandler.openUri(url) }.onFailure { appMessage.show("领券页面打开失败，请稍后重试") }
        viewModel.consumeRedirect()
    }
    // The lists show a failed page in their footer; the detail pages report it as a message.
    LaunchedEffect(state.pageError) {
        val error = state.pageError ?: return@LaunchedEffect
        // In the list modes pageError stays set so the footer can show it. The next load or
        // loadMore clears it.
        if (state.mode == "activity" || state.mode == "claim") {
            appMessage.show(error)
            viewModel.consumePageError()
        }
    }
    // The filter row puts 全部 in front of the server's labels, so row index i matches categories
    // index i − 1 in the view model.
    CouponContent(
        title = when (state.mode) {
            "activity" -> "活动详情"
            "claims" -> "我的优惠券"
            "claim" -> "领取详情"
            else -> "领券中心"
        },
        state = state,
        categories = listOf("全部") + state.categories,
        onBack = onBack,
        onCategorySelected = viewModel::selectCategory,
        onRefresh = viewModel::refresh,
        onNavigate = onNavigate,
        onClaim = viewModel::claim,
        onLoadMore = viewModel::loadMore,
    )
}

internal fun LazyListScope.addActivityItems(
    state: CouponScreenState,
    categories: List<String>,
    onCategorySelected: (Int) -> Unit,
    onNavigate: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // Branch order matters: a list that is already shown stays visible while a reload is out or
    // after it fails. Only an empty list turns into the loading item, the error page or the empty
    // state.
    when {
        state.loading && state.activities.isEmpty() -> item(key = "loading", content = CouponComposables.couponIconItem)
        state.error != null && state.activities.isEmpty() -> item(key = "error") { ErrorState(state.error, onRefresh) }
        // This branch is reached only when nothing is loading and there is no error, so the list
        // really is empty.
        state.activities.isEmpty() -> item(key = "empty") {
            // A filtered empty list offers the way back to all categories.
            EmptyState(
                title = if (state.categoryIndex == 0) "暂无优惠活动" else "「${categories.getOrNull(state.categoryIndex).orEmpty()}」暂无活动",
                description = "新的活动上线后会出现在这里",
                actionLabel = if (state.categoryIndex != 0) "查看全部" else null,
                onAction = if (state.categoryIndex != 0) { { onCategorySelected(0) } } else null,
            )
        }
        else -> {
            // The activity- prefix keeps these keys apart from the fixed footer and note keys in
            // the same list.
            items(state.activities, key = { "activity-${it.id}" }, contentType = NoOpCallbackOne) { activity ->
                AppCard(onClick = couponClickAction(onNavigate, activity), testTag = "coupon-screen.activity-card.card") {
                    ConfiguredText(activity.title, style = AppTheme.type.sectionTitleStyle)
                    ConfiguredText("${activity.categoryLabel} · ${activity.platform}", color = AppTheme.colors.textTertiary, style = AppTheme.type.captionStyle)
                    // endsAt is shown as yyyy-MM-dd HH:mm in Shanghai time, or as the raw text if
                    // it does not parse.
                    ConfiguredText("截止时间：${DateFormatter.format(activity.endsAt)}", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                }
            }
            item(key = "footer") {
                // retryText carries the list's pageError, which is left set in the list modes for
                // this footer.
                PaginationFooter(hasMore = state.hasMore, loading = state.loadingMore, retryText = state.pageError, requestKey = state.page, onLoadMore = onLoadMore)
            }
        }
    }
    // The note is added after whichever branch ran, so it appears in every state.
    item(key = "note", content = CouponComposables.couponTextItem)
}

internal fun LazyListScope.activityDetailItems(state: CouponScreenState, onClaim: () -> Unit, onRefresh: () -> Unit) {
    val activity = state.activity
    when {
        // error is set only by a failed first load, so this branch shows only while no activity
        // has arrived. A failed refresh goes to pageError instead.
        activity == null && state.error != null -> item(key = "error") { ErrorState(state.error, onRefresh) }
        // A null activity with no error means the detail is still loading.
        activity == null -> item(key = "loading", content = CouponComposables.couponDetailItem)
        else -> item(key = "activity") {
            AppCard(testTag = "coupon-screen.claimed-coupon-card.card") { ActivityDetailCardContent(activity, state, onClaim) }
        }
    }
    item(key = "note", content = CouponComposables.couponTextItem)
}

internal fun LazyListScope.addClaimItems(
    state: CouponScreenState,
    onNavigate: (String) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
) {
    when {
        state.loading && state.claims.isEmpty() -> item(key = "loading", content = CouponComposables.recordIconItem)
        state.error != null && state.claims.isEmpty() -> item(key = "error") { ErrorState(state.error, onRefresh) }
        state.claims.isEmpty() -> item(key = "empty") {
            EmptyState(title = "还没有领取记录", description = "在领券中心领取后，记录会出现在这里")
        }
        else -> {
            // The claim- prefix keeps these keys apart from the fixed footer key.
            items(state.claims, key = { "claim-${it.id}" }, contentType = NoOpCallbackTwo) { claim ->
                AppCard(onClick = claimClickAction(onNavigate, claim), testTag = "coupon-screen.claim-card.card") {
                    ConfiguredText(claim.activity.title, style = AppTheme.type.sectionTitleStyle)
                    ConfiguredText("领取状态：${localizeStatus(claim.status)}", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                    // createdAt is shown as yyyy-MM-dd HH:mm in Shanghai time, or as the raw text
                    // if it does not parse.
                    ConfiguredText("领取时间：${DateFormatter.formatDateTime(claim.createdAt)}", color = AppTheme.colors.textTertiary, style = AppTheme.type.captionStyle)
                }
            }
            item(key = "footer") {
                PaginationFooter(hasMore = state.hasMore, loading = state.loadingMore, retryText = state.pageError, requestKey = state.page, onLoadMore = onLoadMore)
            }
        }
    }
}

internal fun LazyListScope.addClaimDetailItems(state: CouponScreenState, onRefresh: () -> Unit) {
    val claim = state.claim
    when {
        claim == null && state.error != null -> item(key = "error") { ErrorState(state.error, onRefresh) }
        claim == null -> item(key = "loading", content = CouponComposables.detailTextItem)
        else -> {
            item(key = "claim") {
                AppCard(testTag = "coupon-screen.claim-detail.card") { with(ClaimDetailContent(claim)) { Content() } }
            }
            // A claim with no orders still gets a placeholder row below its card.
            if (claim.orders.isEmpty()) {
                item(key = "orders-empty", content = CouponComposables.emptyStateItem)
            } else {
                // The order- prefix keeps these keys apart from the claim and orders-empty keys.
                items(claim.orders, key = { "order-${it.id}" }, contentType = nullHandler) { use ->
                    AppCard(testTag = "coupon-screen.order-status.card") { with(OrderStatusContent(use)) { Content() } }
                }
            }
        }
    }
}

/** The skeleton of a detail page (the variant names the detail layout; one skeleton serves both). */
@Composable
internal fun PageSkeleton(kind: app.ui.components.SkeletonKind, variant: Int) = app.ui.components.PageSkeleton(kind)
