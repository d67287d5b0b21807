/*
 * Shows the footer of a paged list and asks for the next page once the footer comes within a set
 * distance below the window's bottom edge. Alias parameters are first merged into one loading
 * flag, error text, request key, callback and enabled flag. A layout callback records whether the
 * footer is near view, and an effect keyed on that and the merged values calls the callback. The
 * body shows retry text with a button, a spinner, or end-of-list text, in that priority.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

@Composable
fun PaginationFooter(
    hasMore: Boolean,
    loading: Boolean = false,
    retryText: String? = null,
    requestKey: Any = Unit,
    onLoadMore: () -> Unit = {},
    modifier: Modifier = Modifier,
    // Other names callers give loading, retryText, requestKey, onLoadMore and enabled.
    loadingMore: Boolean = false,
    isLoadingMore: Boolean = false,
    moreError: String? = null,
    loadMoreError: String? = null,
    error: Any? = null,
    mode: String? = null,
    nextPage: Any? = null,
    page: Any? = null,
    loadedCount: Any? = null,
    itemCount: Any? = null,
    onRetry: (() -> Unit)? = null,
    visible: Boolean = true,
    hasItems: Boolean = true,
    enabled: Boolean = true
) {
    // Any one true alias makes the footer count as loading.
    val loading = loading || loadingMore || isLoadingMore
    // The first non-null source wins, mode included. An error equal to true gives fixed text, and
    // an error that is neither a String nor true gives null.
    val retryText = retryText ?: moreError ?: loadMoreError ?: mode ?: (error as? String) ?: if (error == true) "加载失败" else null
    // A changed key restarts the effect below, so another page is requested even while the footer
    // stays near view.
    val requestKey = nextPage ?: page ?: loadedCount ?: itemCount ?: requestKey
    // When onRetry is given, it replaces onLoadMore for both automatic loading and the button.
    val onLoadMore = onRetry ?: onLoadMore
    val enabled = enabled && visible && hasItems
    val view = LocalView.current
    // Lets loading start before the footer is on screen: at density 2.0, 120 dp gives 240 px.
    val triggerBottomPx = with(LocalDensity.current) { 120.dp.toPx() }
    var isVisible by remember { mutableStateOf(false) }
    // Lets the effect call the newest callback without restarting when only the lambda changes.
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)

    // Loads the next page once the footer is near the visible area and nothing blocks it
    LaunchedEffect(isVisible, hasMore, loading, retryText, requestKey, enabled) {
        // Error text blocks automatic loading, so a failed page is not re-requested in a loop;
        // only the button retries it.
        if (isVisible && hasMore && !loading && retryText == null && enabled) {
            currentOnLoadMore()
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.minTouchTarget)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.positionInWindow()
                val top = bounds.y
                val bottom = top + coordinates.size.height
                // With view height 2000 and trigger 240, a top at 2200 counts as near. A bottom
                // below 0 means the footer has scrolled above the window.
                isVisible = top <= view.height + triggerBottomPx && bottom >= 0f
            },
        contentAlignment = Alignment.Center
    ) {
        // With more pages, no loading and no error, none of the branches match, so only the empty
        // minimum-height box is drawn.
        when {
            retryText != null -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ConfiguredText(
                    retryText,
                    modifier = Modifier.weight(1f),
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Calls the merged callback directly and is disabled while loading.
                AppButton(
                    "重试加载",
                    onClick = onLoadMore,
                    enabled = !loading && enabled,
                    variant = ButtonStyle.Text,
                    size = ButtonSize.Sm
                )
            }
            loading -> CircularProgressIndicator(
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "正在加载"
                },
                color = AppTheme.colors.primary
            )
            !hasMore -> ConfiguredText(
                "已经到底了",
                style = AppTheme.type.body,
                color = AppTheme.colors.textSecondary
            )
        }
    }
}
