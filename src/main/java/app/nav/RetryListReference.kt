/*
 * Adapter that lets a ReaderViewModel's retryList be passed as a no-argument function.
 */
package app.nav

import app.reader.ReaderViewModel

internal class RetryListReference(private val receiver: ReaderViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.retryList()
    }
}
