/*
 * Function object whose every invocation calls consumeMessage on the wrapped view model.
 */
package app.nav

import app.ui.discover.FeedViewModel

internal class ConsumeMessageRef(
  private val receiver: FeedViewModel,
) : () -> Unit {
  override fun invoke() = receiver.consumeMessage()
}
