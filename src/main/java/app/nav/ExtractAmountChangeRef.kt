/*
 * Turns FamilyViewModel.onExtractAmountChange into a String callback; invoke passes the text
 * unchanged through onExtractAmountChange.
 */
package app.nav

import app.ui.family.FamilyViewModel

class ExtractAmountChangeRef(private val viewModel: FamilyViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        onExtractAmountChange(value)
    }

    fun onExtractAmountChange(value: String) = viewModel.onExtractAmountChange(value)
}
