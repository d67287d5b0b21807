/*
 * Adapts an ArticleViewModel into a no-argument callback that claims its reward.
 */
package app.nav

import app.article.ArticleViewModel

private class ClaimRewardFunction(private val receiver: ArticleViewModel) : () -> kotlin.Unit {
    override fun invoke(): kotlin.Unit {
      receiver.claimReadReward()
    }
}
