package app.quavifen

import android.content.Context
import android.widget.Toast
import app.config.AppConfig

/** 奖励到账提示。 */
class RewardNotifier(private val context: Context) {
    /**
     * Shows "title +amount" when notify is set and the amount is positive; true means the user was
     * told, so callers skip their own message.
     */
    fun showReward(title: String, amount: Int, notify: Boolean = true): Boolean {
        if (!notify || amount <= 0) return false
        Toast.makeText(context, "$title +$amount ${AppConfig.brandName}", Toast.LENGTH_SHORT).show()
        return true
    }

    fun notify(title: String, amount: Int): Boolean = showReward(title, amount)
}

/** The same notice for callers that import it as an extension. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun RewardNotifier.showReward(title: String, amount: Int): Boolean = showReward(title, amount, true)
