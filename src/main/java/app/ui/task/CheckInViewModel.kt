/*
 * Wraps each data-loading call of the check-in screen in a small private callable that holds a
 * reference to the owning view model and reaches its container's APIs and repositories when
 * invoked. Some callables are gated by a FeatureFlags capability check and return null instead of
 * calling the backend when that capability is off. One class is a flow collector that turns every
 * emitted signal into a reward-state refresh.
 */
package app.ui.task

import app.bootstrap.Result
import app.model.CapabilityKind
import app.model.FeatureFlags
import app.model.PageKind
import kotlinx.coroutines.flow.FlowCollector

internal class CheckInViewModel {

    /**
     * Ignores the emitted Unit value and calls refreshRewardStateDelegate once for each emission,
     * so a flow of n signals triggers n refreshes.
     */
    private class SignalCollector(
    private val viewModel: CheckInViewModel
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        viewModel.refreshRewardStateDelegate()
    }
}

    private class SubmitSubmittedStatus(
    private val viewModel: CheckInViewModel
) {
    /**
     * Requests a one-item page of executions filtered by the "SUBMITTED" status.
     */
    suspend operator fun invoke() =
    viewModel.container.taskApi().listExecutions(pageSize = 1, status = "SUBMITTED")
}

    private class SubmitDefaultStatus(
    private val viewModel: CheckInViewModel
) {
    /**
     * Same one-item page as SubmitSubmittedStatus but with no status filter.
     */
    suspend operator fun invoke() =
    viewModel.container.taskApi().listExecutions(pageSize = 1)
}

    private class PollFirstBatch(
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke() =
    viewModel.container.inviteRepository().getMyInvite()
}

    private class AwaitItem(
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke() =
    viewModel.container.authService().syncAccount()
}

    private class AwaitValue(
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke() =
    viewModel.container.signInRepository().fetchSignInStatus()
}

    private class AwaitResult(
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke() =
    viewModel.container.walletRepository().fetchSnapshot()
}

    private class AwaitSessionState(
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke() =
    viewModel.container.adsRepository().loadConfig()
}

    private class InviteTaskSubmit(
    private val features: FeatureFlags,
    private val viewModel: CheckInViewModel
) {
    /**
     * A null return means the Task capability is disabled and no request was made, which callers
     * can tell apart from a failed Result.
     */
    suspend operator fun invoke(): Result<AsyncTaskExecutionDto>? {
        if (!features.isEnabled(CapabilityKind.Task)) return null
        return viewModel.container.taskApi().listExecutions(pageSize = 1, status = "SUBMITTED")
    }
}

    private class InviteTaskDefault(
    private val features: FeatureFlags,
    private val viewModel: CheckInViewModel
) {
    suspend operator fun invoke(): Result<AsyncTaskExecutionDto>? {
        if (!features.isEnabled(CapabilityKind.Task)) return null
        return viewModel.container.taskApi().listExecutions(pageSize = 1)
    }
}

    private class InviteAwaitItem(
    private val features: FeatureFlags,
    private val viewModel: CheckInViewModel
) {
    /**
     * Returns null without contacting the invite repository when the Invite capability is off.
     */
    suspend operator fun invoke(): Result<InviteOverviewDto>? {
        if (!features.isEnabled(CapabilityKind.Invite)) return null
        return viewModel.container.inviteRepository().getMyInvite()
    }
}

    private class AvailableSlotsSubmit(
    private val viewModel: CheckInViewModel,
    private val page: Int
) {
    /**
     * The page number is fixed at construction, while the status code and page size are both read
     * from the Task page style on every invocation.
     */
    suspend operator fun invoke() =
    viewModel.container.taskApi().listTasks(
        kind = "available",
        statusCode = viewModel.uiConfig().pageStyleFor(PageKind.Task).code(),
        userId = viewModel.uiState.userId(),
        page = page,
        pageSize = viewModel.uiConfig().pageStyleFor(PageKind.Task).pageSize()
    )
}

    private class SignInAwaitValue(
    private val features: FeatureFlags,
    private val viewModel: CheckInViewModel
) {
    /**
     * Returns null and skips the fetch when the SignIn capability is disabled.
     */
    suspend operator fun invoke(): Result<SignInViewDto>? {
        if (!features.isEnabled(CapabilityKind.SignIn)) return null
        return viewModel.container.signInRepository().fetchSignInStatus()
    }
}

    private class AwaitResultFallback(
    private val viewModel: CheckInViewModel
) {
    /**
     * Makes the same wallet snapshot call as AwaitResult.
     */
    suspend operator fun invoke() =
    viewModel.container.walletRepository().fetchSnapshot()
}
}
