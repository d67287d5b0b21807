/*
 * Adapts a StatusViewModel into a no-argument callback that calls its load().
 */
package app.nav

import app.invite.StatusViewModel

class LoadFunction(private val receiver: StatusViewModel) :
    (() -> Unit) {
    override fun invoke() {
        receiver.load()
    }
}
