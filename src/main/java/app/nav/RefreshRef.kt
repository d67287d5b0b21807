package app.nav

import app.ui.family.FamilyViewModel

/**
 * Wraps the view model as a () -> Unit; each call triggers a refresh.
 */
class RefreshRef(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
