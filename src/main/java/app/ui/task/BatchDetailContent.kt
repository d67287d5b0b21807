/*
 * Shows an enrollment's claim time, deadline and credited amount as key-value rows, followed by
 * reward progress and a processing note when they are present.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.config.AppConfig
import app.model.EnrollmentDetail
import app.ui.components.formatCompactInt
import app.ui.components.KeyValueRow
import app.ui.components.NoticeBar

@Composable
internal fun ColumnScope.RenderDetail(detail: EnrollmentDetail) {
    KeyValueRow("领取时间", formatDate(detail.createdAt))
    KeyValueRow("执行截止", formatDate(detail.executeDeadline))
    // A null rewarded amount is shown as 0.
    KeyValueRow("已到账", "${formatCompactInt(detail.rewardedAmount ?: 0)} ${AppConfig.brandName}")
    detail.progress?.let { progress ->
        progress.rewardStatus?.let { status ->
            val statusText = when (status) {
                "HELD" -> "风控复核中"
                "PAID" -> "已到账"
                "REJECTED" -> "风控复核未通过"
                else -> "待发放"
            }
            KeyValueRow("奖励进度", statusText)
            // The confirmed reward row appears for every status except PAID, and a null amount
            // adds no row.
            if (status != "PAID") {
                progress.confirmedRewardAmount?.let {
                    KeyValueRow("已确认奖励", "${formatCompactInt(it)} ${AppConfig.brandName}")
                }
            }
            progress.rewardError?.let { NoticeBar(it) }
        }
    }
    // A null or blank reason adds no row.
    detail.rejectReason?.takeIf { it.isNotBlank() }?.let {
        KeyValueRow("处理说明", it)
    }
}
