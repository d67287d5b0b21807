/*
 * Holds ready-made composable lambdas for the channel screen: list-item loading skeletons and
 * empty states, small header icons, and the body text of the rebate rule dialog. Each keyed value
 * is built once by composableLambdaInstance with a fixed integer key and tracked set to false, so
 * every caller reuses the same instance instead of creating a new lambda on each recomposition.
 * The list-item lambdas ignore their LazyItemScope receiver. The three plain lambdas at the end
 * draw the same icons at the same sizes as icon16-1, icon16-2 and icon18, for callers that take an
 * ordinary @Composable () -> Unit.
 */
package app.ui.channel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ConfiguredIcon
import app.ui.components.PageSkeleton
import app.ui.components.emptyState

/**
 * Shared composable lambdas used by the channel screen.
 */
object ChannelComposableSingletons {
    // Loading skeleton item for the rebate record list
    val `recordIconItem-1`: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        key = -1806165826,
        tracked = false,
        block = @Composable { _: LazyItemScope -> PageSkeleton(kind = AppIcon.Record) }
    )

    // 16dp users icon
    val `icon16-1`: Function2<Composer, Int, Any?> = composableLambdaInstance(
        key = 877010088,
        tracked = false,
        block = @Composable {
            // The 16 dp size is fixed by the modifier, and contentDescription is null, so this
            // icon carries no label of its own.
            ConfiguredIcon(
                icon = AppIcons.users,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    )

    // 16dp chevron icon
    val `icon16-2`: Function2<Composer, Int, Any?> = composableLambdaInstance(
        key = 1615376263,
        tracked = false,
        block = @Composable {
            // Same 16 dp size and null description as icon16-1; only the icon differs.
            ConfiguredIcon(
                icon = AppIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    )

    // 18dp search icon
    val `icon18`: Function2<Composer, Int, Any?> = composableLambdaInstance(
        key = 470403473,
        tracked = false,
        block = @Composable {
            // Sized at 18 dp, 2 dp larger than the two 16 dp icons above, again with no
            // description.
            ConfiguredIcon(
                icon = AppIcons.search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    )

    // Loading skeleton item for the channel user list
    val `emptyRecordIconItem-1`: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        key = -1408843814,
        tracked = false,
        block = @Composable { _: LazyItemScope -> PageSkeleton(kind = AppIcon.Record) }
    )

    // Empty state for the rebate record list
    val `emptyRecordText-1`: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        key = 1010109022,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            emptyState(
                title = "暂无返佣记录",
                body = "仅会员收益按已配置点数计提",
                icon = AppIcons.users,
            )
        }
    )

    // Empty state for the channel user list
    val `emptyChannelUsersText-1`: Function3<LazyItemScope, Composer, Int, Any?> =
        composableLambdaInstance(
            key = 1680472958,
            tracked = false,
            block = @Composable { _: LazyItemScope ->
                emptyState(
                    title = "暂无渠道用户",
                    body = "邀请用户加入后将在这里展示",
                    icon = AppIcons.users,
                )
            }
        )

    // Body of the rebate rule dialog
    val `rebateRuleDialog-1`: Function3<ColumnScope, Composer, Int, Any?> =
        composableLambdaInstance(
            key = -871533892,
            tracked = false,
            block = @Composable { _: ColumnScope ->
                val style = AppTheme.typography.body
                // The ColumnScope receiver is unused, so the host Column decides the layout of
                // this text. Style and color are read from AppTheme where the lambda is composed.
                AppText(
                    text = "仅会员业务收益按对应点数计提，会员保留全额收益。营销奖励默认0，不分佣。已发返佣进入可用余额，不再次参与返佣。身份、归属和点数变化仅影响后续收益，晋升不会迁移原有成员。",
                    color = AppTheme.colors.bodyText,
                    style = style,
                )
            }
        )

    // The search header's icons as plain composable lambdas.
    val icon16Lambda: @Composable () -> Unit = {
        ConfiguredIcon(imageVector = AppIcons.users, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * This is the plain counterpart of icon16-2. It shows the chevron at 16 dp, but passes it as
     * imageVector instead of icon and has no composableLambdaInstance key.
     */
    val icon16SecondLambda: @Composable () -> Unit = {
        ConfiguredIcon(imageVector = AppIcons.chevronDown, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * This is the plain counterpart of icon18, showing the search icon at 18 dp through
     * imageVector.
     */
    val icon18Lambda: @Composable () -> Unit = {
        ConfiguredIcon(imageVector = AppIcons.search, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
