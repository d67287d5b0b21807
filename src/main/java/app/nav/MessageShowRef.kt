/*
 * Exposes AppMessageState.show as a function value that takes one message string.
 */
package app.nav

import app.ui.components.AppMessageState

internal class MessageShowRef(private val m: AppMessageState) : (String) -> Unit {
    override fun invoke(msg: String) = m.show(msg)
}
