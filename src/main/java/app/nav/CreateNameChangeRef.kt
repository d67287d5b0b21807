/*
 * Turns FamilyViewModel.onCreateNameChange into a String callback; invoke passes the text
 * unchanged through onCreateNameChange.
 */
package app.nav

import app.ui.family.FamilyViewModel

class CreateNameChangeRef(private val viewModel: FamilyViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        onCreateNameChange(value)
    }

    fun onCreateNameChange(value: String) = viewModel.onCreateNameChange(value)
}
