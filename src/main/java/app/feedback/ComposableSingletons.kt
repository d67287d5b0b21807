package app.feedback

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import h.c0_2
import h.f

/**
 * Loading and error states both render the same full-size ImageFallbackEntry.
 */
internal object ComposableSingletons {
    val loadingLambda: @Composable (c0_2.(
        f.b_2.c_2
    ) -> Unit) = @Composable {
        ImageFallbackEntry(Modifier.fillMaxSize())
    }

    val errorLambda: @Composable (c0_2.(
        f.b_2.b_3
    ) -> Unit) = @Composable {
        ImageFallbackEntry(Modifier.fillMaxSize())
    }
}
