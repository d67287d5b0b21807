/*
 * Wraps the suspending LaunchViewModel.showSplash as a suspend function value that takes a
 * ViewGroup.
 */
package app.nav

import android.view.ViewGroup
import app.launch.LaunchViewModel

internal class ShowSplashRef(private val m: LaunchViewModel) : suspend (ViewGroup) -> Unit {
    override suspend fun invoke(p1: ViewGroup) = m.showSplash(p1)
}
