/*
 * Turns FamilyViewModel.requestLeave into a no-argument function value; each invoke calls it once.
 */
package app.nav

import app.ui.family.FamilyViewModel

class RequestLeaveRef(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.requestLeave()
}
