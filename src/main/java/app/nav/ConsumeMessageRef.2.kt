/*
 * Turns FamilyViewModel.consumeMessage into a no-argument function value; each invoke calls it
 * once.
 */
package app.nav

import app.ui.family.FamilyViewModel

class ConsumeMessageRef(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeMessage()
}
