/*
 * Immutable snapshot of the new-user reward screen, which the view model replaces whole through
 * copy on every change.
 */
package app.invite

import app.model.NewUserReward

data class NewUserRewardState(
    val loading: Boolean = true,
    val reward: NewUserReward? = null,
    val code: String = "",
    val claiming: Boolean = false,
    val confirmClaim: Boolean = false,
    val credited: Int? = null,
    val error: String? = null,
    val message: String? = null
)
