/*
 * Wraps a ScanViewModel so that invoking it calls retryPeek.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class RetryPeekRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke() {
        return viewModel.retryPeek()
    }
}
