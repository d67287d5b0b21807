/*
 * Wraps a ScanViewModel so that invoking it calls dismissPeek.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class DismissPeekRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke() {
        return viewModel.dismissPeek()
    }
}
