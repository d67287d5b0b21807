/*
 * Renders the family balance block of a card: a caption row with a small text button that extracts
 * the whole balance, then the balance as a large compact number beside the brand name, then a note
 * on who may extract and where the coins go. All inputs come through the constructor and the class
 * keeps no state of its own. Content reads the brand name from AppConfig.instance each time it
 * composes.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.theme.AppTheme
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.RenderButton
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt

/**
 * onClick is run by the extract button, and busy and amount together decide whether that button
 * can be pressed.
 */
internal class ExtractAllContent(
    private val onClick: () -> Unit,
    private val busy: Boolean,
    private val amount: Int,
) {
    @Composable
    fun Content(appCard: ColumnScope) {
        val config = AppConfig.instance
        Row(verticalAlignment = Alignment.CenterVertically) {
            ConfiguredText(
                "家庭${config.brandName}余额",
                style = AppTheme.type.caption,
                color = AppTheme.colors.textSecondary,
                modifier = Modifier.weight(1f),
            )
            RenderButton(
                "全部提取",
                onClick,
                style = ButtonStyle.Text,
                size = ButtonSize.Xs,
                enabled = !busy && amount > 0,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Bottom alignment together with the 4dp bottom padding below sets the small brand caption
        // against the lower part of the large number.
        Row(verticalAlignment = Alignment.Bottom) {
            ConfiguredText(
                formatCompactInt(amount),
                Modifier.coinDetailsModifier("${formatInt(amount)} ${config.brandName}"),
                style = AppTheme.type.heroNum,
                color = AppTheme.colors.textPrimary,
            )
            ConfiguredText(
                " ${config.brandName}",
                style = AppTheme.type.caption,
                color = AppTheme.colors.textSecondary,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        ConfiguredText(
            "仅家主可提取，转入家主个人${config.brandName}账户。",
            style = AppTheme.type.micro,
            color = AppTheme.colors.textTertiary,
        )
    }
}
