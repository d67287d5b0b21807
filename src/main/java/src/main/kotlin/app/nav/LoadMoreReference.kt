/*
 * Adapter exposing ReaderViewModel.loadMore as a no-argument function.
 */
package app.nav

import app.reader.ReaderViewModel

internal class LoadMoreReference(private val receiver: ReaderViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadMore()
    }
}
