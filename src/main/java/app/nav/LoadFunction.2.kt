/*
 * Adapts an ArticleViewModel into a no-argument callback that triggers its load.
 */
package app.nav

import app.article.ArticleViewModel

private class LoadFunction(private val receiver: ArticleViewModel) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit {
      receiver.load()
    }
}
