/*
 * Shows coin amounts as a coin icon beside bold text, and provides the number formatters behind
 * that text. CoinText turns one value into two strings. The first is a compact 万-unit string shown
 * on screen. The second is a fully grouped string with the brand name, handed to
 * coinDetailsModifier. CoinText then passes both to CoinValue for layout. Every formatter ends in
 * formatLong, which does the comma grouping.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CoinText(
    value: Int,
    modifier: Modifier = Modifier,
    style: CoinStyle = CoinStyle.Md,
    color: Color = AppTheme.colors.coin,
    iconTint: Color = AppTheme.colors.coin,
    showSign: Boolean = false,
    prefix: String = "",
) {
    // The plus sign is added only for positive values when showSign is set; negative values keep
    // the formatter's own minus, and zero gets no sign. With value 15000 and showSign, the row
    // shows "+1.5万" while coinDetailsModifier receives "+15,000" followed by the brand name.
    CoinValue(
        amount = (if (showSign && value > 0) "+" else "") + prefix + formatCompactInt(value),
        modifier = modifier.coinDetailsModifier((if (showSign && value > 0) "+" else "") + prefix + formatInt(value) + " ${AppConfig.brandName}"),
        style = style,
        color = color,
        iconTint = iconTint
    )
}

@Composable
fun CoinValue(
    amount: String,
    modifier: Modifier,
    style: CoinStyle,
    color: Color,
    iconTint: Color,
    unit: String = ""
) {
    val amountStyle = AppTheme.typography.amount.copy(
        fontSize = style.size,
        fontWeight = FontWeight.Bold
    )
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing4)
    ) {
        Icon(
            painter = AppIcons.coin,
            contentDescription = AppConfig.brandName,
            tint = iconTint,
            modifier = Modifier.size(style.iconSize)
        )
        // The amount stays on one line and is cut with an ellipsis when space runs out; the unit
        // caption follows only when unit is not empty.
        Text(amount, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = amountStyle)
        if (unit.isNotEmpty()) {
            Text(unit, color = color, maxLines = 1, style = AppTheme.typography.caption)
        }
    }
}

fun formatInt(value: Int): String = formatAmount(value.toLong())

fun formatAmount(value: Long): String = formatLong(value)

fun formatGrouped(value: Int): String = formatLong(value.toLong())

fun formatLong(value: Long): String {
    // Groups digits from the right by reversing the digits without the sign, chunking by three and
    // reversing back, then adds the minus again: 1234567 becomes "7654321", then "765,432,1", then
    // "1,234,567".
    return value.toString().removePrefix("-")
        .reversed()
        .chunked(3)
        .joinToString(",")
        .reversed()
        .let { if (value < 0) "-$it" else it }
}

// From 10,000 upwards the value is shown in units of 万 (ten thousand) with up to two decimals.
fun formatWanUnits(value: Long): String {
    if (value in -9999..9999) return formatAmount(value)
    val sign = if (value < 0) "-" else ""
    // Both parts take abs after the division, so negative values format like positive ones:
    // -123456 gives whole 12 and remainder 3456, hence tenth 34 and "-12.34万". Digits past the
    // second decimal are cut off, not rounded.
    val whole = kotlin.math.abs(value / 10000)
    val tenth = kotlin.math.abs(value % 10000) / 100
    val numberText = if (whole >= 10000) formatLong(whole) else whole.toString()
    // Pads to two digits, then drops trailing zeros: 105000 gives tenth 50, shown as "10.5万", and
    // 10100 gives 1, shown as "10.01万".
    val small = if (tenth == 0L) "" else ".${tenth.toString().padStart(2, '0').trimEnd('0')}"
    return sign + numberText + small + "万"
}

fun formatCompactInt(value: Int): String = formatWanUnits(value.toLong())

fun formatRange(min: Int, max: Int?): String {
    val minText = formatInt(min)
    return if (max == null) minText else "$minText–${formatInt(max)}"
}

fun formatCompactRange(min: Int, max: Int?): String {
    val minText = formatCompactInt(min)
    return if (max == null) minText else "$minText–${formatCompactInt(max)}"
}

/** Receiver forms of formatInt / formatCompactInt, as several screens call them. */
@JvmName("formatIntOf") fun Int.formatInt(): String = formatInt(this)

@JvmName("formatCompactIntOf") fun Int.formatCompactInt(): String = formatCompactInt(this)

/** Amount font size and coin icon size of CoinText. */
enum class CoinStyle(val size: androidx.compose.ui.unit.TextUnit, val iconSize: androidx.compose.ui.unit.Dp) { Sm(13.sp, 14.dp), Md(16.sp, 16.dp) }
