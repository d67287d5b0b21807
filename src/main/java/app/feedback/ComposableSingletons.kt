/*
 * Holds the loading and error slot lambdas for a Coil subcomposed async image as single shared
 * values, so each use passes the same instance instead of building a new lambda.
 */
package app.feedback

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object ComposableSingletons {
    val loadingLambda: @Composable (SubcomposeAsyncImageScope.(
        AsyncImagePainter.State.Loading
    ) -> Unit) = @Composable {
        ImageFallbackEntry(Modifier.fillMaxSize())
    }

    /**
     * Both slots ignore the painter state and draw the same full-size fallback.
     */
    val errorLambda: @Composable (SubcomposeAsyncImageScope.(
        AsyncImagePainter.State.Error
    ) -> Unit) = @Composable {
        ImageFallbackEntry(Modifier.fillMaxSize())
    }
}
