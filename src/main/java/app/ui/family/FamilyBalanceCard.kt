/*
 * Renders the family balance block inside a column: a title, the balance number with its brand
 * unit, and a note on who may withdraw. renderBalance reads the brand name once from AppConfig and
 * passes it to every helper, so the title, unit, coin details title and note all name the same
 * currency. The balance comes from familyState.me and is formatted in two ways before the private
 * helpers lay it out. Spacers of 3dp and 5dp separate the three parts.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt

@Composable
internal fun ColumnScope.renderBalance(
    familyState: FamilyState,
) {
    val brandName = AppConfig.brandName
    renderBalanceTitle(brandName = brandName)
    Spacer(modifier = Modifier.height(3.dp))
    // When no current member is loaded, me is null and the card shows 0 instead of failing.
    val balance = familyState.me?.balance ?: 0
    // The visible number uses formatCompactInt's output, while formatInt's output joined to the
    // brand name by a space becomes the title handed to coinDetailsModifier.
    renderBalanceValue(
        balance = formatCompactInt(balance),
        coinDetailsTitle = formatInt(balance) + " " + brandName,
        brandName = brandName,
    )
    Spacer(modifier = Modifier.height(5.dp))
    renderBalanceNote(brandName = brandName)
}

@Composable
private fun ColumnScope.renderBalanceTitle(brandName: String) {
    ConfiguredText(
        text = "家庭${brandName}余额",
        color = AppTheme.colors.mutedText,
        style = AppTheme.type.title,
    )
}

@Composable
private fun ColumnScope.renderBalanceValue(
    balance: String,
    coinDetailsTitle: String,
    brandName: String,
) {
    // Bottom alignment lines the number and the unit up along their lower edges even though they
    // use different text styles.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        renderBalanceNumber(
            balance = balance,
            coinDetailsTitle = coinDetailsTitle,
        )
        renderBalanceUnit(brandName = brandName)
    }
}

@Composable
private fun RowScope.renderBalanceNumber(
    balance: String,
    coinDetailsTitle: String,
) {
    ConfiguredText(
        text = balance,
        modifier = Modifier.coinDetailsModifier(coinDetailsTitle = coinDetailsTitle),
        color = AppTheme.colors.primaryText,
        style = AppTheme.type.label,
    )
}

@Composable
private fun RowScope.renderBalanceUnit(brandName: String) {
    // The leading space separates the unit from the number, and the 4dp bottom padding lifts the
    // title-style unit above the row's bottom edge.
    ConfiguredText(
        text = " $brandName",
        modifier = Modifier.padding(bottom = 4.dp),
        color = AppTheme.colors.mutedText,
        style = AppTheme.type.title,
    )
}

@Composable
private fun ColumnScope.renderBalanceNote(brandName: String) {
    // The note names the family head as the only one who can withdraw, into that person's own
    // account in the brand currency.
    ConfiguredText(
        text = "仅家主可提取，转入家主个人${brandName}账户。",
        color = AppTheme.colors.hintText,
        style = AppTheme.type.caption,
    )
}
