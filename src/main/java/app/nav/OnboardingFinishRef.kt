package app.nav

import app.launch.LaunchViewModel

/**
 * Callback object that sends each invocation to markGuidanceSeen on the held view model.
 */
internal class OnboardingFinishRef(private val viewModel: LaunchViewModel) : () -> Unit {

    override fun invoke() = viewModel.markGuidanceSeen()
}
