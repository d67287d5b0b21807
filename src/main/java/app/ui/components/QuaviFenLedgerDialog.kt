/*
 * Shows a dialog that fetches one wallet transaction by id through the task service and renders
 * its label, signed amount, resulting balance, timestamp and id. Detail and error text are
 * remembered per transaction id and account id, so changing either starts empty. The effect
 * refetches when the id, account or retry counter changes, and keeps a result only if the account
 * is unchanged on arrival.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.config.AppConfig
import app.model.WalletTransaction
import app.theme.AppTheme
import app.util.DateFormatter

@Composable
fun QuaviFenLedgerDialog(container: SdkHost, id: String, onDismiss: () -> Unit) {
  // Read at each composition; the effect compares this captured value with the live cache once the
  // fetch returns.
  val accountIdState = container.prefsCache.accountId
  var detail by remember(id, accountIdState) {
    mutableStateOf<WalletTransaction?>(null)
  }
  var text by remember(id, accountIdState) {
    mutableStateOf<String?>(null)
  }
  // Not keyed, so the count survives id or account changes; its value matters only as a trigger
  // that restarts the effect.
  var retryCount by remember {
    mutableIntStateOf(0)
  }
  LaunchedEffect(id, accountIdState, retryCount) {
    // Clearing the error first brings back the loading message and hides the retry button until
    // this attempt fails.
    text = null
    when (val result = container.taskService.fetchTransaction(id)) {
      is Result.Success -> {
        // Drop results that arrive after the account has changed
        if (accountIdState == container.prefsCache.accountId) {
          detail = result.value
        }
      }
      is Result.Failure -> {
        // Same account guard as the success branch, so an error for a previous account is never
        // shown.
        if (accountIdState == container.prefsCache.accountId) {
          text = ErrorMapper.toMessage(result.error)
        }
      }
    }
  }
  AppDialog(
      title = "收支详情",
      body = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
          val d = detail
          if (d != null) {
            Text(d.reasonLabel, style = AppTheme.typography.titleStyle, color = AppTheme.colors.textPrimary)
            // Example: a credit of 50 reads "+50" then the brand name; a debit uses the minus sign
            // instead.
            val sign = if (d.isCredit) "+" else "−"
            val cfg = AppConfig
            Text(
                "$sign${d.amount} ${cfg.brandName}",
                style = AppTheme.typography.amountStyle,
                color = AppTheme.colors.accent,
            )
            Text(
                "结余 ${d.balanceAfter} ${cfg.brandName}",
                color = AppTheme.colors.textSecondary,
            )
            Text(
                DateFormatter.format(d.createdAt),
                color = AppTheme.colors.textSecondary,
            )
            Text("流水编号 ${d.id}", color = AppTheme.colors.textTertiary, style = AppTheme.typography.captionStyle)
          } else {
            Text(text ?: "正在加载流水…", color = AppTheme.colors.textSecondary)
          }
        }
      },
      actions = {
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          if (text != null) {
            // Shown only after a failure; bumping the counter relaunches the fetch.
            RenderBlockButton("重试", { retryCount += 1 }, style = ButtonStyle.Quiet)
          }
          RenderBlockButton("我知道了", onClick = onDismiss)
        }
      },
      onDismiss = onDismiss,
  )
}
