/*
 * Holds prebuilt composable lambdas that can be passed as slot content. Four are loading and error
 * slots for a subcomposed async image, and one is an empty-state item for a lazy list.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.emptyState
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object ShopScreenComposables {

    /**
     * The loading and error slots both draw ImagePlaceholder, so a failed image looks the same as
     * one still loading.
     */
    internal val ShopImageLambda1: @Composable() (SubcomposeAsyncImageScope.(state: AsyncImagePainter.State.Loading) -> Unit) =
        { ImagePlaceholder() }

    internal val ShopImageLambda2: @Composable() (SubcomposeAsyncImageScope.(state: AsyncImagePainter.State.Error) -> Unit) =
        { ImagePlaceholder() }

    /**
     * This pair covers the same two image states but draws ShopPreview instead.
     */
    internal val ShopImageLambda3: @Composable() (SubcomposeAsyncImageScope.(state: AsyncImagePainter.State.Loading) -> Unit) =
        { ShopPreview() }

    internal val ShopImageLambda4: @Composable() (SubcomposeAsyncImageScope.(state: AsyncImagePainter.State.Error) -> Unit) =
        { ShopPreview() }

    /**
     * A lazy list item that shows an empty-state title and subtitle when there are no exchange
     * records.
     */
    internal val shopItemLambda5: @Composable() (LazyItemScope.() -> Unit) =
        { emptyState(title = "还没有兑换记录", subtitle = "去商城看看有什么可以兑换的") }

}
