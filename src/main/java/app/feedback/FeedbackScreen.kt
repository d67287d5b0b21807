/*
 * Renders the feedback ticket list screen from a FeedbackListState snapshot and reports every user
 * action back through callbacks, so the screen itself holds no ticket data. FeedbackListScreen
 * builds a nav bar over a pull-to-refresh list whose body is chosen by state flags: loading, error
 * without items, empty, or the tickets plus a pagination footer. Each ticket row is drawn by
 * FeedbackTicketCard, which maps the raw status to a chip tone through toStatusTone. One-shot
 * messages are shown once and then handed back for the caller to clear.
 */
package app.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.model.FeedbackTicket
import app.theme.AppSpacing
import app.theme.AppTheme
import app.util.DateFormatter
import app.ui.components.AppIcons
import app.ui.components.AppIconButton
import app.ui.components.AppListContainer
import app.ui.components.AppCard
import app.ui.components.AppListRow
import app.ui.components.AppNavBar
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.FilterRow
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.StateChip
import app.ui.components.Tone
import app.ui.components.errorState
import app.ui.components.offlineBanner
import app.ui.components.pageWidth
import app.ui.components.toIdValue
import app.ui.components.LocalAppMessage

/**
 * Stateless list screen: every change flows in through state and every action flows out through
 * the callbacks, so the caller must update state for anything to change.
 */
@Composable
fun FeedbackListScreen(
    state: FeedbackListState,
    onRefresh: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onOpenNew: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Message host from the composition, used to show one-shot messages from state.
    val am = LocalAppMessage.current
    // Remembered across recompositions, so the scroll position survives state updates such as
    // refresh or load-more.
    val l = rememberLazyListState()
    // Keyed on the message, so it runs again only when the message changes; calling
    // onConsumeMessage lets the caller clear it, and a later identical message still shows because
    // the key goes from null back to that text.
    LaunchedEffect(state.message) { state.message?.let { am.show(it); onConsumeMessage() } }
    Column(modifier.fillMaxSize().background(Color.Transparent), horizontalAlignment = Alignment.CenterHorizontally) {
        // The plus action calls onOpenNew, the same callback as the submit card below.
        AppNavBar(title = "客服与反馈", subtitle = "你的问题，我们认真听。", onBack = onBack, testTag = "feedback-screen.feedback-list-screen.header",
            actions = {
                AppIconButton(icon = AppIcons.plus, contentDescription = "提交反馈", onClick = onOpenNew)
            }
        )
        // weight(1f) gives the refresh area all height left under the nav bar.
        RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                Modifier.pageWidth(), l,
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.screenPaddingStart,
                    end = AppTheme.dimens.screenPaddingEnd,
                    top = AppTheme.dimens.screenPaddingTop,
                    bottom = AppTheme.dimens.screenPaddingBottom,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing12),
            ) {
                // The submit card is always first, in every loading, error or empty case.
                item(key = "submit-entry") {
                    AppCard(
                        onClick = onOpenNew,
                        testTag = "feedback-screen.feedback-list-screen.card",
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.spacing8)) {
                            ConfiguredIcon(AppIcons.headset, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.accent)
                            ConfiguredText("提交新的反馈", style = AppTheme.type.body, color = colors.text)
                        }
                    }
                }
                // The filter row is shown only if the state offers at least one of the known filters
                if (TicketListViewModel.filterOptions().any { it.first in state.filterKeys }) item("filters") {
                    // Labels cover all options, while visibleIndices hides the ones the state
                    // lacks: with keys A, B, C and filterKeys {A, C}, visibleIndices is [0, 2];
                    // filterIndex refers to positions in the full option list.
                    FilterRow(
                        TicketListViewModel.filterOptions().map { it.second },
                        state.filterIndex,
                        onSelectFilter,
                        visibleIndices = TicketListViewModel.filterOptions().indices.filter { TicketListViewModel.filterOptions()[it].first in state.filterKeys },
                    )
                }
                // With an error but items already loaded, the old list stays visible under a
                // banner instead of being replaced by the error page.
                if (state.error != null && state.items.isNotEmpty()) item("offline") { offlineBanner(onRefresh, message = state.error) }
                when {
                    // Loading is checked first, so while it is set no ticket is shown, even if
                    // items exist.
                    state.loading -> item("loading") { LoadingItem() }
                    // The full error page appears only when nothing is loaded; retry runs the same
                    // refresh as pull-to-refresh.
                    state.error != null && state.items.isEmpty() -> item("error") { errorState(message = state.error, onRetry = onRefresh) }
                    state.items.isEmpty() -> item("empty") { EmptyItem() }
                    else -> {
                        // Keys come from toIdValue with the id and index, so rows keep their
                        // identity when the list changes.
                        itemsIndexed(state.items, key = { i, item -> toIdValue(item.id, i) }) { _, item ->
                            FeedbackTicketCard(ticket = item, onOpenDetail = { onOpenDetail(item.id) })
                        }
                        item("footer") {
                            // Load-more is turned off while a refresh runs, so the two requests do
                            // not overlap.
                            PaginationFooter(
                                hasMore = state.hasMore, loadingMore = state.loadingMore, moreError = state.moreError,
                                page = state.page, onLoadMore = onLoadMore, enabled = !state.loading && !state.refreshing
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One ticket as a tappable row with its summary, last message time and status chip.
 */
@Composable
private fun FeedbackTicketCard(
    ticket: FeedbackTicket,
    onOpenDetail: () -> Unit,
) {
    AppListContainer(testTag = "feedback-screen.feedback-ticket-card.list") {
        // The chip text comes from statusLabel, but its tone comes from the raw status code.
        AppListRow(
            title = ticket.summary,
            icon = AppIcons.headset,
            value = DateFormatter.formatDateTime(ticket.lastMessageAt),
            showDivider = true,
            showChevron = true,
            onClick = onOpenDetail,
            testTag = "feedback-screen.feedback-ticket-card.item",
            trailing = {
                StateChip(label = ticket.statusLabel, tone = toStatusTone(ticket.status), testTag = "feedback-screen.feedback-ticket-card.tag")
            },
        )
    }
}

/**
 * Only the exact strings REPLIED and CLOSED get their own tones; any other value, such as OPEN or
 * a lower-case replied, falls to Warn.
 */
fun toStatusTone(status: String): Tone = when (status) {
    "REPLIED" -> Tone.Success
    "CLOSED" -> Tone.Muted
    else -> Tone.Warn
}

/** The ticket list under the name and callback names the feedback route uses. */
@Composable
fun FeedbackListContent(
    state: FeedbackListState,
    onRefresh: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onNewFeedback: () -> Unit,
    onOpenTicket: (String) -> Unit,
    onConsumeMessage: () -> Unit,
    onOpenSettings: () -> Unit,
) = FeedbackListScreen(state, onRefresh, onSelectFilter, onLoadMore, onNewFeedback, onOpenTicket, onConsumeMessage, onOpenSettings)
