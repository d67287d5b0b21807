/*
 * Adapts an UpdateManager into a no-argument callback that calls its dismiss().
 */
package app.nav

import app.update.UpdateManager

internal class DismissReaderFunction(private val receiver: UpdateManager) :
    (() -> Unit) {
    override fun invoke() {
        receiver.dismiss()
    }
}
