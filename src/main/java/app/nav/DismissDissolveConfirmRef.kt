/*
 * Turns FamilyViewModel.dismissDissolveConfirm into a no-argument function value; each invoke
 * calls it once.
 */
package app.nav

import app.ui.family.FamilyViewModel

class DismissDissolveConfirmRef(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissDissolveConfirm()
}
