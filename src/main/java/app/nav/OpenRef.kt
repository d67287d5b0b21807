/*
 * Function object whose every invocation calls open on the wrapped controller.
 */
package app.nav

import app.quavifen.QuaviFenController

internal class OpenRef(
  private val receiver: QuaviFenController,
) : () -> Unit {
  override fun invoke() = receiver.open()
}
