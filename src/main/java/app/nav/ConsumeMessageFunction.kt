/*
 * Callable object that tells MainViewModel to consume its current message on each call.
 */
package app.nav

import app.main.MainViewModel

internal class ConsumeMessageFunction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeMessage()
    }
}
