/*
 * Supplies a composable that optionally draws the WeChat logo at the top of a content block. A
 * flag in the block's JSON decides whether it shows.
 */
package app.account.bind

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.model.JsonWrapper
import app.res.ImageIds
import app.theme.Dimens

internal object WechatLoginComposables {
    /**
     * The lambda draws nothing unless the block's show_logo value is true.
     */
    val imageContent: @Composable (JsonWrapper) -> Unit = { block ->
        if (block.readBoolean("show_logo")) {
            Image(
                painter = painterResource(ImageIds.wechatLogo),
                contentDescription = null,
                modifier = Modifier.size(88.dp)
            )
            // The spacer sits inside the condition, so a hidden logo leaves no gap.
            Spacer(Modifier.height(Dimens.spacing24))
        }
    }
}
