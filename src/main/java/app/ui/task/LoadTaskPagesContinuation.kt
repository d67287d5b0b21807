/*
 * Builds the task screen's next state by running one concurrent request per section and merging
 * the results into the existing `CheckInViewModel` state. Sections whose capability is disabled
 * resolve to null, and every failed section keeps its previous value from `uiState`. The merge is
 * applied only after all requests finish and only if no newer request, page change, load or
 * refresh has started in the meantime.
 */
package app.ui.task

import app.bootstrap.Result
import app.model.AppMe
import app.model.CapabilityKind
import app.model.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Loads every section concurrently and applies the merged result only if the request is still the current one. */
internal suspend fun CoroutineScope.loadTaskPages(
    flags: FeatureFlags,
    page: Int,
    viewModel: CheckInViewModel,
    requestVersion: Int,
    userResult: Result<AppMe>,
) {
    // Each `async` starts at once in the caller's scope, so all sections run in parallel and are
    // only awaited further down.
    val signInDeferred = async {
        if (flags.isEnabled(CapabilityKind.SignIn)) viewModel.signInSubmit() else null
    }
    val walletDeferredAwaited = async { viewModel.walletFallbackSubmit() }
    val invitationPreviewDeferred = async { inviteTaskPreview(flags, viewModel) }
    val adConfigDeferred = async { viewModel.awaitAppConfig() }
    val enrollmentsDeferred = async {
        if (flags.isEnabled(CapabilityKind.Invite)) viewModel.inviteTaskDefault() else null
    }
    val awaitingRewardDeferred = async {
        if (flags.isEnabled(CapabilityKind.Invite)) viewModel.inviteTaskSubmit() else null
    }
    // With `page = 3` this launches requests for pages 1, 2 and 3; with the Task capability off
    // the list stays empty.
    val policiesDeferred = mutableListOf<Deferred<Result<TaskPage>>>()
    if (flags.isEnabled(CapabilityKind.Task)) {
        repeat(page) { index ->
            policiesDeferred.add(
                async { viewModel.availableSlotsSubmit(page = index + 1) },
            )
        }
    }
    // Results keep page order because the list is awaited in the order the requests were added.
    val taskResults = policiesDeferred.map { it.await() }

    val signInResult = signInDeferred.await()
    val walletResult = walletDeferredAwaited.await()
    val invitationResult = invitationPreviewDeferred.await()
    val adConfigResult = adConfigDeferred.await()
    val enrollmentsResult = enrollmentsDeferred.await()
    val awaitingRewardResult = awaitingRewardDeferred.await()

    val config = (adConfigResult as? Result.Success)?.value
    val user = (userResult as? Result.Success)?.value
    // The reward falls back to the current `rewardEntry` when the config call failed or
    // `resolveReward` returns null.
    val reward = config?.let { viewModel.resolveReward(it, user) } ?: viewModel.uiState.rewardEntry

    // This check runs after every await, so a stale load does its network work but then drops the
    // result instead of overwriting newer state.
    if (requestVersion != viewModel.requestVersion || viewModel.uiState.page != page || viewModel.uiState.loading || viewModel.uiState.refreshing) return

    val state = viewModel.uiState
    // `lastOrNull` is the highest page requested, so `hasMore` follows the last page, e.g. page 3
    // of 3.
    val firstPageLoaded = (taskResults.lastOrNull() as? Result.Success)?.value
    // All pages must succeed or none are used; with no task requests `all` is true on the empty
    // list, so tasks become empty and the error is cleared.
    val loadedPage = if (taskResults.all { it is Result.Success }) taskResults else null

    val nextPage =
        if (loadedPage == null) {
            state.tasks
        } else {
            // `distinctBy` keeps the first item per id, so an item repeated on a later page stays
            // where it first appeared.
            loadedPage
                .flatMap { (it as Result.Success).value.items }
                .distinctBy { it.id }
        }

    viewModel.updateStateFrom(
        state.copy(
            tasks = nextPage,
            rewardEntry = reward,
            signIn = if (flags.isEnabled(CapabilityKind.SignIn)) {
                (signInResult as? Result.Success)?.value ?: state.signIn
            } else {
                // A disabled capability clears the section rather than keeping its old value.
                null
            },
            readToday = (userResult as? Result.Success)?.value?.readToday ?: state.readToday,
            invite = if (flags.isEnabled(CapabilityKind.Invite)) {
                (invitationResult as? Result.Success)?.value ?: state.invite
            } else {
                null
            },
            flags = flags,
            hasMore = if (flags.isEnabled(CapabilityKind.Task)) firstPageLoaded?.hasMorePages ?: state.hasMore else false,
            wallet = (walletResult as? Result.Success)?.value ?: state.wallet,
            walletLoaded = walletResult is Result.Success || state.walletLoaded,
            enrollmentsLoaded =
                enrollmentsResult is Result.Success || state.enrollmentsLoaded,
            enrollmentTotal = (enrollmentsResult as? Result.Success)?.value?.total
                ?: state.enrollmentTotal,
            awaitingReward = (awaitingRewardResult as? Result.Success)?.value?.total
                ?: state.awaitingReward,
            error = if (loadedPage == null) state.error else null,
        ),
    )
}
