package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.locals.AppLocals
import app.model.ShopAddress
import app.model.ShopProduct
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredAnnotatedText
import app.ui.components.ConfiguredText
import app.ui.components.tappable

/**
 * Captures the src value of an img tag quoted with either quote style, so the value itself cannot
 * contain a quote character.
 */
private val pattern: Regex = Regex("<img[^>]*\\bsrc=[\"']([^\"']+)[\"'][^>]*>")
@Composable
internal fun ShopAddressCard(product: ShopProduct, addresses: List<ShopAddress>, selectedIndex: Int, onSelect: (Int) -> Unit, onManage: () -> Unit) {
    val colors = AppTheme.colors

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 标题行 + 右侧管理地址
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ConfiguredText(text = "收货地址", modifier = Modifier.weight(1f), color = colors.primaryText, style = AppTheme.type.body)
            // With no addresses the same onManage callback serves as the add action.
            ConfiguredText(text = if (addresses.isEmpty()) "去添加" else "管理", modifier = Modifier.tappable { onManage() }, color = colors.secondaryText, style = AppTheme.type.body)
        }
        Spacer(Modifier.height(Dimens.spacing8))
        if (addresses.isEmpty()) {
            ConfiguredText(text = "还没有收货地址，先添加一个再兑换", color = colors.mutedText, style = AppTheme.type.body)
        } else {
            // A selectedIndex outside the list leaves no option marked.
            addresses.forEachIndexed { index, address ->
                ShopAddressOption(address, index == selectedIndex) { onSelect(index) }
            }
        }
    }
}

// Splits the detail text around image tags into text and image blocks.
internal fun parseDetail(detail: String): List<Content> {
    if (detail.isBlank()) return emptyList()
    val out = mutableListOf<Content>(); var last = 0
    pattern.findAll(detail).forEach { match ->
        out.addCleanedLine(detail.substring(last, match.range.first)); match.groupValues[1].trim().let { if (it.isNotEmpty()) out += Content.Image(it) }; last = match.range.last + 1
    }
    // Text after the last tag, or the whole string when no tag matches, is still passed on.
    out.addCleanedLine(detail.substring(last)); return out
}

@Composable
internal fun ShopDetailBody(blocks: List<Content>) {
    val colors = AppTheme.colors
    // The configured gap applies between every pair of blocks, text as well as images.
    Column(verticalArrangement = Arrangement.spacedBy(AppLocals.LocalBrandStyle.current.getPageModel("shop_product").getFloat("detail_image_gap").dp), horizontalAlignment = Alignment.Start) {
        blocks.forEach { block -> when (block) {
            is Content.Text -> ConfiguredAnnotatedText(text = if (block.isHtml) AnnotatedString.fromHtml(block.text, linkStyles = TextLinkStyles(style = SpanStyle(color = colors.secondaryText, textDecoration = TextDecoration.Underline))) else AnnotatedString(block.text), color = colors.mutedText, style = AppTheme.type.body)
            is Content.Image -> shopDetailImage(block.url)
        } }
    }
}

@Composable
internal fun shopGalleryRatio(): Float = when (AppLocals.LocalBrandStyle.current.getPageModel("shop_product").getString("gallery_ratio")) {
    "landscape" -> 4f / 3f
    "wide" -> 3f / 2f
    else -> 1f
}
