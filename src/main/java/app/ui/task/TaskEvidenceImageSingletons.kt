/*
 * Fixed Composable slot lambdas for Coil's SubcomposeAsyncImage loading and error states. Because
 * they are object properties, every caller reuses one instance of each.
 */
package app.ui.task

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

object TaskEvidenceImageSingletons {
    /**
     * Ignores both the scope and the painter state, and centers a hint-colored caption saying the
     * image is loading.
     */
    val loadingIndicatorLambda: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit =
        { _, _ ->
            Box(contentAlignment = Alignment.Center) {
                ConfiguredText("图片加载中", color = AppTheme.colors.hint, style = AppTheme.type.caption)
            }
        }

    /**
     * Plain loading variant with no Box centering and the default text style; only the hint color
     * is set.
     */
    val loadingTextLambda: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Loading) -> Unit =
        { _, _ ->
            ConfiguredText("图片加载中", color = AppTheme.colors.hint)
        }

    /**
     * Centered caption in the error color that asks for a tap, though no click handling is
     * attached here.
     */
    val loadFailedClickLambda: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit =
        { _, _ ->
            Box(contentAlignment = Alignment.Center) {
                ConfiguredText("图片加载失败，点击查看", color = AppTheme.colors.error, style = AppTheme.type.caption)
            }
        }

    /**
     * Uncentered error text asking the user to close and retry; the error state is ignored, so no
     * failure detail is shown.
     */
    val loadFailedRetryLambda: @Composable (SubcomposeAsyncImageScope, AsyncImagePainter.State.Error) -> Unit =
        { _, _ ->
            ConfiguredText("图片加载失败，请关闭后重试", color = AppTheme.colors.error)
        }
}
