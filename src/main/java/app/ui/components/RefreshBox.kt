/*
 * Wraps the Material 3 pull-to-refresh box around the given content, settles one refresh flag from
 * three optional inputs, and draws the standard indicator at the top centre in the app theme's
 * indicator colours.
 */
package app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.theme.AppTheme

/**
 * Wrapper pour PullToRefreshBox - Réutilisable partout
 * 
 * Utilise les composants standards Material Design 3
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun RefreshBox(
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshing: Boolean? = null,
    loading: Boolean? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // The first non-null input wins: refreshing, then loading, then isRefreshing; for example
    // refreshing = null, loading = true and isRefreshing = false gives true. The local shadows the
    // parameter of the same name.
    val isRefreshing = refreshing ?: loading ?: isRefreshing
    // The same remembered state goes to both the box and the indicator, so the indicator follows
    // the pull distance.
    val pullToRefreshState = rememberPullToRefreshState()

    PullToRefreshBox(
        state = pullToRefreshState,
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        contentAlignment = Alignment.TopCenter,
        indicator = {
            // Indicateur standard Material Design 3
            PullToRefreshDefaults.Indicator(
                state = pullToRefreshState,
                isRefreshing = isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = AppTheme.colors.refreshIndicatorContainer(),
                color = AppTheme.colors.refreshIndicator()
            )
        },
        content = content
    )
}
