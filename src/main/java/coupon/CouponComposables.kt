/*
 * Fixed lazy-list item bodies for a coupon page. Each property is a composable lambda with a
 * LazyItemScope receiver, so a list can pass it straight to an item call. Four render PageSkeleton
 * with an icon, and two render ConfiguredText colored from AppTheme.
 */
package coupon

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcon
import app.ui.components.ConfiguredText
import app.ui.components.PageSkeleton
import app.config.AppConfig
import app.theme.AppTheme

/**
 * 优惠券页面列表中使用的固定可组合项。
 */
object CouponComposables {
  val couponIconItem: @Composable LazyItemScope.() -> Unit = {
    PageSkeleton(AppIcon.Coupon)
  }
  /**
   * The brand name is read from AppConfig inside the lambda, so it is fetched again on each
   * composition.
   */
  val couponTextItem: @Composable LazyItemScope.() -> Unit = {
    ConfiguredText(
      "领券与使用在第三方完成；使用奖励以${AppConfig.getBrandName()}流水为准。",
      color = AppTheme.colors.noteText,
      style = AppTheme.type.caption
    )
  }
  val recordIconItem: @Composable LazyItemScope.() -> Unit = {
    PageSkeleton(AppIcon.Record)
  }
  /**
   * Uses the same icon as couponIconItem but passes variant = 1 instead of leaving it to
   * PageSkeleton's default.
   */
  val couponDetailItem: @Composable LazyItemScope.() -> Unit = {
    PageSkeleton(AppIcon.Coupon, variant = 1)
  }
  val detailTextItem: @Composable LazyItemScope.() -> Unit = {
    PageSkeleton(AppIcon.Detail, variant = 1)
  }
  /**
   * Passes no style, unlike couponTextItem, so ConfiguredText's own default style applies.
   */
  val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    ConfiguredText("暂无第三方使用订单，等待真实数据确认。", color = AppTheme.colors.placeholderText)
  }
}
