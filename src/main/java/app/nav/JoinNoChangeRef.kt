/*
 * Turns FamilyViewModel.onJoinNoChange into a String callback; invoke passes the text unchanged
 * through onJoinNoChange.
 */
package app.nav

import app.ui.family.FamilyViewModel

class JoinNoChangeRef(private val viewModel: FamilyViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        onJoinNoChange(value)
    }

    fun onJoinNoChange(value: String) = viewModel.onJoinNoChange(value)
}
