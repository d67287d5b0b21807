/*
 * Gives the task routes the names they call and forwards each one to a single existing
 * declaration. Extension functions rename view-model actions, and the composable wrappers reorder
 * or rename their arguments before calling the real screen. None of them holds state or adds logic
 * of its own, so a route behaves exactly as its target does. Changing a target's signature means
 * changing the matching wrapper here.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.auth.TaskApi
import app.bootstrap.SdkHost
import app.quavifen.QuaviFenController
import org.json.JSONArray

// The names the task routes (app.nav) call, each delegating to the one real declaration.

val SdkHost.walletService: TaskApi get() = taskApi

/**
 * Writes straight into the Compose state, so any composable that reads state.value recomposes. A
 * null value is stored as given, not skipped.
 */
fun setStateValue(state: MutableState<String?>, value: String?) {
    state.value = value
}

// CheckInViewModel (task tab)
internal fun CheckInViewModel.claimReward() = resyncPages()

// RewardViewModel (my executions)
fun RewardViewModel.refresh() = forceRefresh()
fun RewardViewModel.selectFilter(index: Int) = selectPage(index)
fun RewardViewModel.requestCancel(enrollmentId: String) = selectEnrollment(enrollmentId)
fun RewardViewModel.dismissCancelConfirm() = clearFlags()
fun RewardViewModel.cancel(enrollmentId: String) = claimReward(enrollmentId)
fun RewardViewModel.consumeMessage() = clearMessage()

// EnrollmentViewModel (execution detail)
fun EnrollmentViewModel.cancel() = submit()

// TaskViewModel (task detail)
fun TaskViewModel.loadEnrollment() = loadTask()
/**
 * The answers reach submitAnswers as the same JSONArray the detail screen collected, passed on as
 * is.
 */
fun TaskViewModel.enrollTogether(answers: JSONArray) = submitAnswers(answers)
fun TaskViewModel.dismissBindWall() = dismissBanner()
/**
 * Runs when the user comes back from binding. Whether anything is actually retried is decided by
 * retryIfNeeded.
 */
fun TaskViewModel.onReturnFromBind() = retryIfNeeded()

/**
 * The object only gives routes the call TaskDetailScreen.taskDetailScreen. All fourteen arguments
 * go to TaskDetailPage by position in the same order, so the two parameter lists must stay
 * aligned.
 */
object TaskDetailScreen {
    @Composable
    fun taskDetailScreen(
        state: TaskDetailState,
        onBack: () -> Unit,
        onClaim: () -> Unit,
        onEnroll: (JSONArray) -> Unit,
        onWechatLogin: () -> Unit,
        onGoEnrollments: () -> Unit,
        onDismissError: () -> Unit,
        onDismissBanner: () -> Unit,
        onRetry: () -> Unit,
        onDismissSheet: () -> Unit,
        walletService: TaskApi,
        onSelectIssue: (String) -> Unit,
        onTapIssue: (String) -> Unit,
        onGoTaskWork: () -> Unit,
    ) = TaskDetailPage(
        state, onBack, onClaim, onEnroll, onWechatLogin, onGoEnrollments, onDismissError, onDismissBanner,
        onRetry, onDismissSheet, walletService, onSelectIssue, onTapIssue, onGoTaskWork,
    )
}

/**
 * This overload has no Modifier parameter. It forwards its thirteen arguments by position and
 * inserts a plain Modifier before onNavigate, and that fourteen-argument call is what selects the
 * other EnrollmentsScreen.
 */
@Composable
fun EnrollmentsScreen(
    uiState: EnrollmentsState,
    onLoadData: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onRequestCancel: (String) -> Unit,
    onDismissCancelConfirm: () -> Unit,
    onCancel: (String) -> Unit,
    onNavigateToTasks: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onConsumeMessage: () -> Unit,
    walletService: TaskApi,
    onNavigate: (String) -> Unit,
) = EnrollmentsScreen(
    uiState, onLoadData, onRefresh, onLoadMore, onSelectFilter, onRequestCancel, onDismissCancelConfirm, onCancel,
    onNavigateToTasks, onNavigateToFeedback, onConsumeMessage, walletService, Modifier, onNavigate,
)

/**
 * Maps the route's names onto the screen's: loadItem is the state, cancelItem becomes onCancel,
 * onCancelled is passed as onOpenTask and onEvidence as onOpenAction. The named arguments keep
 * that mapping independent of the target's parameter order.
 */
@Composable
fun EnrollmentDetailScreen(
    taskApi: TaskApi,
    loadItem: EnrollmentDetailState,
    cancelItem: () -> Unit,
    retryLoad: () -> Unit,
    onBack: () -> Unit,
    onCancelled: (String) -> Unit,
    onEvidence: (String) -> Unit,
) = EnrollmentDetailScreen(loadItem, onBack, retryLoad, taskApi, onOpenTask = onCancelled, onCancel = cancelItem, onOpenAction = onEvidence)

/** The reward box page, for the route that hands the ledger id it opens to a state holder. */
@Composable
fun rewardVideoScreen(quaviFen: QuaviFenController, setStateDispatch: (String?) -> Unit, onNavigateBack: () -> Unit) =
    RewardVideoScreen(quaviFen, setStateDispatch, onNavigateBack)
