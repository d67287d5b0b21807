/*
 * Renders the partial-extraction form: a numeric text field, then either a preview of the balance
 * left after extraction or a hint, then a confirm button. The caller owns the text and both
 * errors. Typed text goes back through onAmountChange, and the new amountText arrives with the
 * next construction. errorMessage always takes precedence over extractError, and extractError also
 * disables confirming.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText
import app.ui.components.KeyValueRow
import app.ui.components.RenderBlockButton
import app.ui.components.TextField
import app.ui.components.formatInt

internal class ExtractAmountContent(
    private val readOnly: Boolean,
    private val errorMessage: String?,
    private val extractError: String?,
    private val amountText: String,
    private val onAmountChange: (String) -> Unit,
    private val maxAmount: Int,
    private val onConfirm: () -> Unit,
) {
    @Composable
    fun Content(appCard: ColumnScope) {
        val config = AppConfig.instance
        TextField(
            value = amountText,
            onValueChange = onAmountChange,
            "",
            label = "提取${config.brandName}",
            keyboardType = KeyboardType.Number,
            enabled = !readOnly,
            // The extract error is only shown once an amount has been entered
            errorText = errorMessage ?: extractError?.takeIf { !amountText.isBlank() },
            testTag = "family-screen.extract-family-screen.input",
        )
        // toIntOrNull returns null for blank text, non-digit text, or digits beyond Int range, so
        // none of these show a preview.
        val amount = amountText.toIntOrNull()
        // The preview needs a parsed amount in 1..maxAmount and no errorMessage; extractError does
        // not hide it. With maxAmount 500 and amount 120 it shows 380, while 0 or 600 shows
        // nothing.
        if (amount != null && amount in 1..maxAmount && errorMessage == null) {
            Spacer(Modifier.height(Dimens.spacing8))
            KeyValueRow("提取后余额", "${formatInt(maxAmount - amount)} ${config.brandName}")
        } else if (amountText.isBlank() && errorMessage == null) {
            ConfiguredText(
                "可部分提取，提取后进入个人${config.brandName}账户。",
                style = AppTheme.type.caption,
                color = AppTheme.colors.textSecondary,
            )
        }
        Spacer(Modifier.height(Dimens.spacing12))
        // Only readOnly and extractError gate the button; this line does not check whether the
        // amount parses or fits.
        RenderBlockButton("确认提取", onConfirm, enabled = !readOnly && extractError == null)
    }
}
