package app.feed

import androidx.compose.runtime.Composable

/** The offline banner over cached messages: the last error and a retry. */
@Composable
fun OfflineBanner(message: String, onRetry: () -> Unit) {
    app.ui.components.OfflineBanner(onRetry = onRetry, message = message)
}
