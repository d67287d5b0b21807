/*
 * Holds a shared composable for a Coil subcompose image's Loading state, which fills the available
 * space and centers a text placeholder until the image arrives.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil.compose.SubcomposeAsyncImageScope
import coil.compose.AsyncImagePainter

internal object ComposableSingletons {
    val lambda1: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { _ ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ConfiguredText("二维码加载中…")
            }
        }
}
