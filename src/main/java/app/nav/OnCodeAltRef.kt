/*
 * Wraps a ScanViewModel so that invoking it passes a scanned code to onCode.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class OnCodeAltRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke(code: String) {
        return viewModel.onCode(code)
    }
}
