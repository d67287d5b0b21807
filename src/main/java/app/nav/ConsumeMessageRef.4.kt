/*
 * Wraps a ScanViewModel so that invoking it calls consumeMessage.
 */
package app.nav

import app.scan.ScanViewModel

@Suppress("FunctionName")
class ConsumeMessageRef(
    @JvmField
    val viewModel: ScanViewModel
) {
    operator fun invoke() {
        return viewModel.consumeMessage()
    }
}
