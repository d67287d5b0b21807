/*
 * Supplies two fixed composable lambdas for the loading and error slots of Coil's subcompose
 * image. Each ignores its scope and state arguments and centres placeholder-styled text in a box
 * that fills the image bounds. Held as object fields, the same lambda instances are reused across
 * compositions.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.theme.AppTheme
import coil.compose.SubcomposeAsyncImageScope
import coil.compose.AsyncImagePainter

object ComposableSingletonsCuration {
    internal val curationLambda1: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit = { _, _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ConfiguredText("\u52a0\u8f7d\u4e2d", style = AppTheme.type.placeholder())
        }
    }

    /**
     * Shown when the image request fails, including when there is no cover to load.
     */
    internal val curationLambda2: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit = { _, _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ConfiguredText("\u6682\u65e0\u5c01\u9762", style = AppTheme.type.placeholder())
        }
    }
}
