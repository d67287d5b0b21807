/*
 * Adapter exposing ReaderViewModel.consumeMessage as a no-argument function.
 */
package app.nav

import app.reader.ReaderViewModel

internal class ConsumeMessageReference(private val receiver: ReaderViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.consumeMessage()
    }
}
