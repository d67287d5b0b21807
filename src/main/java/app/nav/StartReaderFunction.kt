/*
 * Adapts an UpdateManager into a no-argument callback that calls its start().
 */
package app.nav

import app.update.UpdateManager

internal class StartReaderFunction(private val receiver: UpdateManager) :
    (() -> Unit) {
    override fun invoke() {
        receiver.start()
    }
}
