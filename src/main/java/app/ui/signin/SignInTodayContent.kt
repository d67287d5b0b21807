/*
 * Draws the sign-in screen's cards from a SignInStatus: today's summary with the sign button, the
 * row of days in the current window, and the rule line. Only missed days the server marks as able
 * to be made up are tappable, and a tap reports that day's date string upward. The sign button's
 * label and enabled state come from signedToday and isSigning alone. A day is highlighted when it
 * is signed, or when it matches either the selected date or the date being made up.
 */
package app.ui.signin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.SignInDay
import app.model.SignInStatus
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.ConfiguredText
import app.ui.components.ErrorState
import app.ui.components.formatCompactInt
import app.ui.components.tappable

/**
 * Places today's card above the rule line and passes each callback through unchanged. The make-up
 * selection reaches the days row as onSelectMakeup.
 */
@Composable
internal fun ColumnScope.SignInScrollContent(
    status: SignInStatus,
    selectedDate: String?,
    isSigning: Boolean,
    makingUpDate: String?,
    onSign: () -> Unit,
    onSelectMakeup: (String) -> Unit,
    onShowRules: () -> Unit,
) {
    SignInTodayCard(status, selectedDate, isSigning, makingUpDate, onSign, onSelectMakeup)
    Box(
        modifier = Modifier.padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The rule line only asks for the rules sheet; whoever shows it must also close it.
        SignInRuleLine(status, onClick = onShowRules)
    }
}

/**
 * The rewards of the current window's days; a missed day that the server allows to make up calls
 * onDateSelected. Without a loaded status it offers a retry.
 */
@Composable
internal fun SignInRewardsContent(state: SignInState, onRetry: () -> Unit, onDateSelected: (String) -> Unit) {
    // Without a status, the error state is emitted and the function returns. A fixed load-failed
    // message is used when there is no error text.
    val status = state.status ?: return ErrorState(state.error ?: "签到信息加载失败", onRetry)
    AppCard(modifier = Modifier.padding(horizontal = 20.dp, vertical = Dimens.spacingSm)) {
        // No date is passed as selected here, so only the day being made up is highlighted.
        SignInDaysRow(status, selectedDate = null, makingUpDate = state.makingUpDate, onDateSelected)
    }
}

/**
 * Today's card: streak, today's and tomorrow's reward, the sign button, and the days of the
 * current window. A missed day that the server allows to make up opens the make-up dialog.
 */
@Composable
private fun SignInTodayCard(
    status: SignInStatus,
    selectedDate: String?,
    isSigning: Boolean,
    makingUpDate: String?,
    onSign: () -> Unit,
    onDateSelected: (String) -> Unit,
) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    AppCard(modifier = Modifier.padding(horizontal = 20.dp, vertical = Dimens.spacingSm)) {
        ConfiguredText("已连续签到 ${status.continuousDays} 天", color = c.textPrimary, style = t.title)
        ConfiguredText(
            "今日 +${formatCompactInt(status.todayReward)} · 明日 +${formatCompactInt(status.tomorrowReward)} ${AppConfig.coinName}",
            color = c.textSecondary,
            style = t.body,
        )
        // The bonus line appears only when the bonus is enabled. It shows either that this
        // streak's bonus is reached, or the days needed and the min–max coin range.
        if (status.bonus.enabled) {
            ConfiguredText(
                if (status.bonus.achieved) "本段连签奖励已达成" else "连签 ${status.bonus.days} 天额外奖励 ${status.bonus.minCoin}–${status.bonus.maxCoin} ${AppConfig.coinName}",
                color = c.textTertiary,
                style = t.caption,
            )
        }
        SignInDaysRow(status, selectedDate, makingUpDate, onDateSelected)
        // Label priority: already signed wins over signing in progress. The button is enabled only
        // when neither is true, so a double tap while signing is ignored.
        AppBlockButton(
            text = when {
                status.signedToday -> "今日已签到"
                isSigning -> "签到中…"
                else -> "立即签到"
            },
            onClick = onSign,
            enabled = !status.signedToday && !isSigning,
            loading = isSigning,
            testTag = "sign-in-screen.sign-in-rewards.button",
        )
    }
}

@Composable
private fun SignInDaysRow(status: SignInStatus, selectedDate: String?, makingUpDate: String?, onDateSelected: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = Dimens.spacingSm),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingXs),
    ) {
        // One cell per day, in the order the status lists them. Each cell takes weight 1f, so the
        // cells share the row width equally.
        status.days.forEach { day ->
            SignInDayCell(day, selected = day.date == selectedDate || day.date == makingUpDate, onDateSelected)
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.SignInDayCell(day: SignInDay, selected: Boolean, onDateSelected: (String) -> Unit) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    // The first matching case wins. A missed day that can be made up is labelled as make-up, not
    // as missed, and a plain upcoming day shows its streak day number.
    val label = when {
        day.isSigned -> "已签"
        day.isToday -> "今天"
        day.canMakeup -> "补签"
        day.isMissed -> "漏签"
        else -> "第${day.continuousDays}天"
    }
    // The cell is tappable only when canMakeup is true, and the tap sends that day's date. The
    // test tag carries the date so tests can target a specific day.
    Column(
        Modifier.weight(1f)
            .background(if (day.isSigned || selected) c.primaryContainer else c.surfaceVariant, RoundedCornerShape(Dimens.radiusSm))
            .then(if (day.canMakeup) Modifier.tappable(role = Role.Button) { onDateSelected(day.date) } else Modifier)
            .testTag("sign-in-day-${day.date}")
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConfiguredText("+${formatCompactInt(day.rewardCoin)}", color = c.textPrimary, style = t.label)
        // Make-up days are set off in the primary color to show they are tappable.
        ConfiguredText(label, color = if (day.canMakeup) c.primary else c.textTertiary, style = t.caption)
    }
}
