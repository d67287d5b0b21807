/*
 * Wraps LaunchViewModel.agreeAgreements as a plain no-argument function value.
 */
package app.nav

import app.launch.LaunchViewModel

internal class AgreeAgreementsRef(private val m: LaunchViewModel) : () -> Unit {
    override fun invoke() = m.agreeAgreements()
}
