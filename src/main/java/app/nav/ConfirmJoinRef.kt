/*
 * Wraps a ScanViewModel so that invoking it calls confirmJoin.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class ConfirmJoinRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke() {
        return viewModel.confirmJoin()
    }
}
