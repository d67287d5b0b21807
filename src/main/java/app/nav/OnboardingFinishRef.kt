/*
 * Callback object that tells the launch view model that onboarding has finished.
 */
package app.nav

import app.launch.LaunchViewModel

class OnboardingFinishRef(private val viewModel: LaunchViewModel) : () -> Unit {

    override fun invoke() = viewModel.finishOnboarding()
}
