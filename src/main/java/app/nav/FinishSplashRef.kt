/*
 * Wraps LaunchViewModel.finishSplash as a plain no-argument function value.
 */
package app.nav

import app.launch.LaunchViewModel

internal class FinishSplashRef(private val m: LaunchViewModel) : () -> Unit {
    override fun invoke() = m.finishSplash()
}
