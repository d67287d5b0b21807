/*
 * Turns FamilyViewModel.extract into a no-argument function value; each invoke calls it once.
 */
package app.nav

import app.ui.family.FamilyViewModel

class ExtractRef(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.extract()
}
