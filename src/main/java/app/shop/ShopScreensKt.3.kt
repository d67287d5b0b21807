package app.shop

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import app.model.Address
import app.model.ShopProduct
import app.ui.components.AppCard
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.StateChip
import app.ui.components.Tone
import app.theme.AppTheme
import app.config.AppConfig

internal fun trimText(value: String): String = value.trim()

/**
 * Only the empty string is false; whitespace-only text counts as text because nothing is trimmed
 * here.
 */
internal fun hasText(value: String): Boolean = value.isNotEmpty()

internal fun noOp() {}

internal fun shareText(product: ShopProduct?, context: Context) {
    // A null product, null title or blank title returns before any intent is built, so nothing is
    // shared.
    val title = product?.title?.takeIf { it.isNotBlank() } ?: return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, title)
    }
    // startActivity can throw, for example when no app can handle the chooser, so failures are
    // only logged and sharing never crashes the screen.
    runCatching { context.startActivity(Intent.createChooser(intent, "分享给好友")) }
        .onFailure { Log.w("share", "拉不起系统分享", it) }
}

// Maps an order status to the tone of its chip.
private fun statusTone(status: String): Tone = when (status) {
    "DONE" -> Tone.Success
    "PENDING" -> Tone.Warn
    "REFUNDED", "CANCELED" -> Tone.Muted
    else -> Tone.Brand
}

@Composable
private fun ShopAddressCard(
    address: Address,
    onEdit: () -> Unit,
) {
    val colors = AppTheme.colors
    AppCard(testTag = "shop-screens.shop-address-card.card") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(AppIcons.location, size = 36.dp)
            // Takes the width left between the 36dp tile and the edit button.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight keeps the default chip at its own width; long receiver names wrap
                    // to two lines and then ellipsize.
                    ConfiguredText(address.receiver, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = colors.textPrimary, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (address.isDefault) {
                        StateChip(text = "默认", tone = Tone.Brand, testTag = "shop-screens.shop-address-card.tag")
                    }
                }
                ConfiguredText(address.phone, style = AppTheme.type.caption, color = colors.textSecondary)
                ConfiguredText(address.fullAddress(), style = AppTheme.type.caption, color = colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            AppIconButton(imageVector = AppIcons.edit, contentDescription = "编辑收货地址", onClick = onEdit)
        }
    }
}

@Composable
private fun ShopCover(
    url: String?,
    modifier: Modifier = Modifier,
    thumbnail: Boolean = false,
    compact: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
    progressive: Boolean = false,
) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier.background(colors.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        val imageUrl = AppConfig.imageUrl(url, thumbnail)
        // A null image URL shows the placeholder icon instead: 24dp in compact slots, 72dp
        // otherwise.
        if (imageUrl == null) {
            ConfiguredIcon(
                AppIcons.image,
                contentDescription = null,
                modifier = Modifier.size((if (compact) 24 else 72).dp),
                tint = if (compact) colors.textSecondary else colors.iconMuted,
            )
        } else if (progressive) {
            val context = LocalContext.current
            // Keyed on url as well as imageUrl because the second argument is derived separately
            // from url in thumbnail form; the request is rebuilt only when one of these keys
            // changes.
            val request = remember(context, imageUrl, url) {
                coil.request.ImageRequest.Builder(context).data(imageUrl).placeholderMemoryCacheKey(AppConfig.imageUrl(url, true)).crossfade(false).build()
            }
            AsyncImage(
                request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            SubcomposeAsyncImage(
                imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = {},
                error = {},
                contentScale = contentScale,
            )
        }
    }
}

@Composable
internal fun AddressListItem(address: Address, onEdit: () -> Unit) = ShopAddressCard(address, onEdit)
