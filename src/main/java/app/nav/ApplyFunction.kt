/*
 * Adapts a StatusViewModel into a no-argument callback that calls its apply().
 */
package app.nav

import app.invite.StatusViewModel

class ApplyFunction(private val receiver: StatusViewModel) :
    (() -> Unit) {
    override fun invoke() {
        receiver.apply()
    }
}
