/*
 * Binds a ChannelMember to a callback, giving a () -> Unit that calls callback(member) when
 * invoked.
 */
package app.ui.channel

import app.model.ChannelMember

class InvokeCallback(
    private val callback: (ChannelMember) -> Unit,
    private val member: ChannelMember,
) : () -> Unit {
    fun invokeCallback() {
        callback(member)
    }

    override fun invoke() {
        invokeCallback()
    }
}
