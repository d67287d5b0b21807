/*
 * Renders one family member's contribution page from a FamilyMemberDetailState and sends back,
 * refresh and load-more actions out through callbacks. Inside the refresh container it picks one
 * of three bodies: a skeleton during a first load, an error state when no detail exists, or a lazy
 * list. The list shows an optional offline banner over existing detail, then a profile card with
 * join date and total. After that come sections gated by the detail's visibility and history
 * flags, the record rows keyed by id, and a pagination footer. The only state the screen keeps is
 * the list scroll position.
 */
package app.ui.family

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppAvatar
import app.ui.components.AppCard
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.KeyValueRow
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.SkeletonLayout
import app.ui.components.coinDetailsModifier
import app.ui.components.errorState
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.offlineBanner
import app.ui.components.pageWidth
import app.util.DateFormatter

/**
 * Stateless apart from scroll position: each change arrives as a new state. The onLoadMore
 * callback is reachable only through the footer, which exists only when records are visible and
 * non-empty.
 */
@Composable
fun FamilyMemberDetailScreen(
    state: FamilyMemberDetailState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = AppTheme.colors
    // Remembered above the RefreshBox branches, so the same scroll state object is kept when the
    // body switches to the skeleton or error view and back.
    val listState = rememberLazyListState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "成员贡献",
            onBack = onBack,
            testTag = "family-member-detail-screen.family-member-detail-screen.header",
        )
        // weight(1f) gives the refresh area all the height left below the nav bar, which the
        // LazyColumn's fillMaxSize then fills.
        RefreshBox(state.isRefreshing, onRefresh, Modifier.weight(1f)) {
            // The skeleton needs both a load in progress and no detail yet. A reload while detail
            // already exists keeps the old content on screen instead of blanking it.
            if (state.isLoading && state.detail == null) {
                PageSkeleton(SkeletonLayout.Record)
                return@RefreshBox
            }
            val detail = state.detail
            // Reached when loading has stopped without a detail. A null error falls back to the
            // generic message, and retry reuses onRefresh.
            if (detail == null) {
                errorState(state.error ?: "成员记录暂不可用", onRetry = onRefresh)
                return@RefreshBox
            }

            LazyColumn(
                modifier = Modifier.pageWidth().fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = AppTheme.spacing.screenPaddingStart,
                    top = AppTheme.spacing.screenPaddingVertical,
                    end = AppTheme.spacing.screenPaddingEnd,
                    bottom = AppTheme.spacing.screenPaddingVertical,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.sectionSpacing),
            ) {
                // Here an error coexists with a non-null detail, so it is shown as a banner above
                // the existing data rather than replacing it.
                state.error?.let { message ->
                    item { offlineBanner(onRetry = onRefresh, message = message) }
                }

                val member = detail.member
                item {
                    AppCard(
                        testTag = "family-member-detail-screen.family-member-detail-screen.card",
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar's name comes from avatarUrl passed through
                            // replaceBrandName. A null URL becomes an empty string first.
                            AppAvatar(
                                name = AppConfig.replaceBrandName(member.avatarUrl.orEmpty()),
                                size = 40.dp,
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // A null nickname is shown as the deregistered-user label rather
                                // than left blank.
                                AppText(
                                    text = member.nickname ?: "已注销用户",
                                    style = AppTheme.type.title,
                                    color = colors.textPrimary,
                                )
                                // takeIf { it } turns a false isLeft into null, and listOfNotNull
                                // drops nulls. For example, roleLabel "成员" with isLeft true gives
                                // "成员 · 已退出", roleLabel null with isLeft false gives an empty
                                // line, and role null with isLeft true gives just "已退出".
                                AppText(
                                    text = listOfNotNull(member.roleLabel, member.isLeft.takeIf { it }?.let { "已退出" })
                                        .joinToString(" · "),
                                    style = AppTheme.type.caption,
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        // If the formatted join date comes back blank, an em dash is shown so the
                        // row never looks empty.
                        KeyValueRow(
                            label = "加入时间",
                            value = DateFormatter.format(member.joinedAt).ifBlank { "—" },
                        )
                        AppText(
                            text = "累计贡献",
                            style = AppTheme.type.caption,
                            color = colors.textSecondary,
                        )
                        // The visible amount uses the compact format. The modifier receives the
                        // full count from formatInt together with the brand name, so the two
                        // strings can differ for large totals.
                        AppText(
                            text = "${formatCompactInt(member.contributedTotal)} ${AppConfig.brandName}",
                            style = AppTheme.type.body,
                            color = colors.textAccent,
                            modifier = Modifier.coinDetailsModifier("累计贡献 ${formatInt(member.contributedTotal)} ${AppConfig.brandName}"),
                        )
                    }
                }

                item {
                    AppCard(
                        padding = Dimens.spacing16,
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                            verticalAlignment = Alignment.Top,
                        ) {
                        }
                    }
                }

                // When records are hidden, none of the record rows, the empty-list item or the
                // pagination footer are emitted, whatever state.records holds.
                if (!detail.isRecordsVisible) {
                    item {
                        AppCard(
                            padding = Dimens.spacing16,
                            verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                        ) {
                        }
                    }
                } else {
                    // Only when records are visible does an incomplete history add a card ahead of
                    // the records.
                    if (!detail.isHistoryComplete) {
                        item {
                            AppCard(
                                padding = Dimens.spacing16,
                                verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                            ) {
                            }
                        }
                    }
                    // An empty record list gets its own card. The footer check below skips the
                    // footer in this case, so load-more cannot be triggered from an empty list.
                    if (state.records.isEmpty()) {
                        item {
                            AppCard(
                                padding = Dimens.spacing16,
                                verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                            ) {
                            }
                        }
                    }
                    // Keying by record id keeps row identity stable when pages are appended or the
                    // list is refreshed. LazyColumn requires the keys to be unique, so duplicate
                    // ids across pages would fail at runtime.
                    items(
                        items = state.records,
                        key = { item -> item.id },
                    ) { item ->
                        AppCard(
                            testTag = "family-member-detail-screen.family-member-detail-screen.card-2",
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    AppText(
                                        text = "收入计入家庭",
                                        style = AppTheme.type.headline,
                                        color = colors.textAccent,
                                    )
                                    AppText(
                                        text = DateFormatter.format(item.createdAt),
                                        style = AppTheme.type.caption,
                                        color = colors.textSecondary,
                                    )
                                }
                                // Every record is shown as a positive amount with a "+" prefix,
                                // and its modifier gets the uncompacted figure as with the total.
                                AppText(
                                    text = "+${formatCompactInt(item.amount)} ${AppConfig.brandName}",
                                    style = AppTheme.type.caption,
                                    color = colors.positiveAmount,
                                    modifier = Modifier.coinDetailsModifier("本次贡献 ${formatInt(item.amount)} ${AppConfig.brandName}"),
                                )
                            }
                        }
                    }
                    // The footer is added only when at least one record exists.
                    if (state.records.isNotEmpty()) {
                        item {
                            // The footer is disabled while a full load or refresh runs, so a page
                            // request cannot start alongside them. Its loading, error and hasMore
                            // inputs come from the paging fields, kept separate from the main
                            // isLoading and error.
                            PaginationFooter(
                                hasMore = state.hasMore,
                                isLoading = state.isLoadingMore,
                                error = state.moreError,
                                stableKey = state.page,
                                onLoadMore = onLoadMore,
                                enabled = !state.isLoading && !state.isRefreshing,
                            )
                        }
                    }
                }
            }
        }
    }
}
