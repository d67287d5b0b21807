/*
 * Wraps an UpdateManager as a no-argument function that calls its dismiss.
 */
package app.nav

import app.update.UpdateManager

internal class DismissAdapter(private val manager: UpdateManager) : () -> Unit {
    override fun invoke() { manager.dismiss() }
}
