/*
 * Adapter that forwards a String category id to ReaderViewModel.selectCategory as a one-argument
 * function.
 */
package app.nav

import app.reader.ReaderViewModel

internal class SelectCategoryReference(private val receiver: ReaderViewModel) : Function1<String, Unit> {
    override fun invoke(categoryId: String) {
        receiver.selectCategory(categoryId)
    }
}
