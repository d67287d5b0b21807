/*
 * Adapter exposing ReaderViewModel.refresh as a no-argument function.
 */
package app.nav

import app.reader.ReaderViewModel

internal class RefreshReference(private val receiver: ReaderViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
