/*
 * Builds the coupon screen from one state object whose string mode picks one of four item layouts:
 * the activity list, a single activity, the claim list or a single claim. A nav bar sits above a
 * pull-to-refresh lazy list, and in activities mode a category filter sits between them. An
 * unrecognised mode leaves that list empty. User actions go out through the callbacks, so the
 * caller handles navigation, refresh, paging and claiming.
 */
package coupon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import components.AppIconButton
import components.AppIcons
import components.AppNavBar
import app.ui.components.RefreshBox
import components.filterRow
import components.pageWidth
import app.theme.AppTheme
import app.theme.Dimens

@Composable
internal fun CouponContent(
    title: String,
    state: CouponScreenState,
    categories: List<String>,
    onBack: () -> Unit,
    onCategorySelected: (Int) -> Unit,
    onRefresh: () -> Unit,
    onNavigate: (String) -> Unit,
    onClaim: () -> Unit,
    onLoadMore: () -> Unit,
) {
    // navigationBarsPadding keeps the bottom of the list clear of the system navigation bar. The
    // background stays transparent so whatever is behind the screen shows through.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The trailing action appears only in activities mode and opens the "coupon-claims" route.
        AppNavBar(title, onBack = onBack, nodeId = "coupon-screen.coupon-content.header") {
            if (state.mode == "activities") {
                AppIconButton(
                    icon = AppIcons.list,
                    contentDescription = "我的优惠券",
                    onClick = { onNavigate("coupon-claims") },
                )
            }
        }
        // Whether the row appears depends on state.categories, but the chip labels come from the
        // categories parameter. selectedIndex and onCategorySelected index into that parameter
        // list.
        if (state.mode == "activities" && state.categories.isNotEmpty()) {
            filterRow(
                options = categories,
                selectedIndex = state.categoryIndex,
                onSelected = onCategorySelected,
                modifier = Modifier
                    .pageWidth()
                    .padding(start = AppTheme.dimens.spacing16Third, end = AppTheme.dimens.spacing18Alt, top = AppTheme.dimens.spacing22),
            )
            // The 6dp gap below the filter row appears only when the row itself is shown.
            Spacer(Modifier.height(6.dp))
        }
        // weight(1f) gives the refresh area all the height left under the header and filter row.
        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            // The top padding is spacing22 only in activities mode with no filter row, matching
            // the filter row's own top padding. Otherwise it is spacing4.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pageWidth(),
                contentPadding = PaddingValues(
                    AppTheme.dimens.spacing16Third,
                    if (state.mode == "activities" && state.categories.isEmpty()) AppTheme.dimens.spacing22 else Dimens.spacing4,
                    AppTheme.dimens.spacing18Alt,
                    AppTheme.dimens.spacing36Wide
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing32Alt),
            ) {
                // Mode strings other than these four match no branch, so no items are added.
                when (state.mode) {
                    "activities" -> addActivityItems(state, categories, onCategorySelected, onNavigate, onRefresh, onLoadMore)
                    "activity" -> activityDetailItems(state, onClaim, onRefresh)
                    "claims" -> addClaimItems(state, onNavigate, onRefresh, onLoadMore)
                    "claim" -> addClaimDetailItems(state, onRefresh)
                }
            }
        }
    }
}
