package app.feed

import androidx.compose.runtime.Composable

/** The message centre under the parameters the nav layer calls it by; onDismissError retries. */
@Composable
fun MessagesScreen(
    state: MessagesState,
    onOpen: (String) -> Unit,
    onStart: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onFilterChange: (String?) -> Unit,
    onDismissError: () -> Unit,
) = MessagesScreen(
    state = state,
    onRefresh = onRefresh,
    onOpenDetail = onOpen,
    onBack = onStart,
    onRetry = onDismissError,
    onFilterSelected = onFilterChange,
    onLoadMore = onLoadMore,
)
