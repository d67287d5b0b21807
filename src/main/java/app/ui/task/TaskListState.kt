/*
 * Immutable snapshot of a task list screen that combines paged tasks, filtered by selectedType,
 * with sign-in, reading, invite, wallet and enrollment summaries and their loading flags.
 */
package app.ui.task

import app.model.FeatureFlags
import app.model.InviteMe
import app.model.ReadToday
import app.model.SignInStatus
import app.model.WalletSummary

/**
 * walletLoaded and enrollmentsLoaded default to the inverse of loading, which is evaluated first.
 * With all defaults loading is true, so both start false, while TaskListState(loading = false)
 * makes both true.
 */
data class TaskListState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val tasks: List<TaskListItem> = emptyList(),
    val selectedType: String? = null,
    val taskTypes: List<TaskTypeInfo> = emptyList(),
    val rewardEntry: ReadRewardEntry? = null,
    val signIn: SignInStatus? = null,
    val signing: Boolean = false,
    val readToday: ReadToday? = null,
    val invite: InviteMe? = null,
    val flags: FeatureFlags = FeatureFlags.EMPTY,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val pageError: String? = null,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val walletLoaded: Boolean = !loading,
    val enrollmentsLoaded: Boolean = !loading,
    val enrollmentTotal: Int = 0,
    val awaitingReward: Int? = null,
    val error: String? = null,
    val message: String? = null
)
