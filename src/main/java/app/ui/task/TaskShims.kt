/*
 * Gives the task screens and view models the names they call, most of them resolving to one
 * existing member through type aliases, extension properties and small forwarding functions. A few
 * add logic of their own. list uses a status before a scene as the query scope. Blank scene and
 * action-label strings become null. The enrollment accessors keep only field entries and turn
 * answers into text. Throwable.code falls back to 0. The generic state helpers all do one thing:
 * read or assign MutableState.value.
 */
package app.ui.task

import app.ads.todayCount
import app.auth.AdsRepository
import app.auth.DefaultAuthService
import app.auth.InviteRepository
import app.auth.SignInRepository
import app.auth.TaskApi
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.invite2.AdSession
import app.invite2.SessionState
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdStrategy
import app.model.AdType
import app.model.AppMe
import app.model.BrandStyle
import app.model.CapabilityKind
import app.model.FeatureFlags
import app.model.ListFilter
import app.model.ListSettings
import app.model.Page
import app.model.SignInResult
import app.model.TaskItem

// The names the task screens and view models call, each delegating to the one real declaration.

internal typealias TaskListItem = TaskItem
/**
 * Task types are the list's filters, the same objects that Page.taskTypes returns below.
 */
internal typealias TaskTypeInfo = ListFilter
internal typealias TaskPage = Page<TaskItem>
internal typealias ButtonSize = ReadRewardEntry
internal typealias EnrollmentsUiState = EnrollmentsState

/** The task list's module; its page settings are the brand style's "task" page. */
internal enum class ModuleKind { Task }

/**
 * The kind argument is not read, so every kind gets the brand's "task" page style.
 */
internal fun BrandStyle.section(kind: ModuleKind): ListSettings = pageStyle("task")
/**
 * A blank scene string becomes null, so it can be chained with ?: or passed on as "no scene".
 */
internal val ListSettings.scene: String? get() = readString("scene").ifBlank { null }

internal val SdkHost.taskService get() = walletRepository
internal val SdkHost.retryPolicyHolder get() = quaviFenEvents
internal val SdkHost.cacheStore: SessionState get() = sessionState
internal val SdkHost.appMeRepository get() = authService
/**
 * adFrequency and prefsCache further down both return the same session object.
 */
internal val SdkHost.adFrequency: AdSession get() = session

internal fun SessionState.has(kind: CapabilityKind) = isFeatureEnabled(kind)
internal fun SessionState.flags(): FeatureFlags = featureSet
internal fun FeatureFlags.has(kind: CapabilityKind) = isEnabled(kind)

internal suspend fun SignInRepository.status() = fetchSignInStatus()
internal suspend fun DefaultAuthService.fetch(): Result<AppMe> = me()
internal suspend fun InviteRepository.stats() = getMyInvite()
internal suspend fun AdsRepository.load(): Result<AdConfig> = loadConfig()

/** The task list under its status scope ("available", "claimable", "completed"). */
internal suspend fun TaskApi.list(
    scene: String? = null,
    type: String? = null,
    pageSize: Int = 20,
    status: String? = null,
    page: Int = 1,
): Result<Page<TaskItem>> = listTasks(scope = status ?: scene, page = page, pageSize = pageSize, taskType = type)

/**
 * hasMore and hasMorePages are two names for the same call, Page.hasMorePages().
 */
internal val <T> Page<T>.hasMore: Boolean get() = hasMorePages()
internal val <T> Page<T>.hasMorePages: Boolean get() = hasMorePages()
/**
 * The same list TaskTypeInfo aliases, taken straight from the page's filters.
 */
internal val Page<TaskItem>.taskTypes: List<ListFilter> get() = filters

internal val SignInResult.alreadySigned: Boolean get() = already
internal val SignInResult.reward: Int get() = creditedCoin

internal val AdConfig.disabled: Boolean get() = adsDisabled
internal val AdConfig.policy: AdStrategy get() = strategy
/**
 * Filtering by ad type is left to filterSlotsByType, and callers receive whatever list it returns,
 * which may be empty.
 */
internal fun AdConfig.slots(type: AdType): List<AdSlot> = filterSlotsByType(type)
internal val AdSlot.id: String get() = code
/**
 * The value stays in seconds, as the slot states it.
 */
internal val AdSlot.intervalSeconds: Int get() = minIntervalSec

/** Whether the slot may show now for this user (new-user protection from the profile's age). */
internal fun AdEligibility.isAvailable(slot: AdSlot, session: AdSession, strategy: AdStrategy, me: AppMe): Boolean =
    canShow(slot, session, strategy, me.isCreatedWithinDays(strategy.newUserDays))


internal val app.quavifen.QuaviFenController.data: app.quavifen.QuaviFenUiState get() = uiState
internal fun app.quavifen.QuaviFenController.nextLabel(nowMillis: Long): String = describeStatus(nowMillis)
internal val app.model.QuaviFenState.statusLabel: String get() = message
internal val app.auth.WatchRecord.isLegacy: Boolean get() = legacy
/**
 * Forwards to readIntOr with the same key and default.
 */
internal fun app.model.JsonWrapper.readInt(key: String, default: Int): Int = readIntOr(key, default)
internal val BrandStyle.defaultTokens: app.model.JsonWrapper get() = pageState
/**
 * dimen and the one-argument dimension resolve to a one-argument readInt, not to the two-argument
 * extension above. The two-argument dimension goes through readIntOr.
 */
internal fun app.model.JsonWrapper.dimen(key: String): Int = readInt(key)
internal fun app.model.JsonWrapper.dimension(key: String): Int = readInt(key)
internal fun app.model.JsonWrapper.dimension(key: String, default: Int): Int = readIntOr(key, default)
/**
 * Returns the receiver itself, so AppIcons.current.x reaches the same member as AppIcons.x.
 */
internal val app.ui.components.AppIcons.current: app.ui.components.AppIcons get() = this
internal val SystemEntry.subtitle: String get() = description

internal val app.model.EnrollmentDetail.title: String get() = taskTitle
/**
 * Only form entries that are TaskEnrollmentField are kept; entries of any other type do not appear
 * in fields.
 */
internal val app.model.EnrollmentDetail.fields: List<app.model.TaskEnrollmentField> get() = enrollmentForm.filterIsInstance<app.model.TaskEnrollmentField>()
/**
 * Every answer, whatever its type, becomes its toString text, keyed as in enrollmentAnswers.
 */
internal val app.model.EnrollmentDetail.fieldValues: Map<String, String> get() = enrollmentAnswers.mapValues { it.value.toString() }
internal val app.model.EnrollmentDetail.note: String? get() = enrollmentReviewReason
internal val app.model.EnrollmentDetail.verifyMode: String get() = acceptanceMode
internal val app.model.TaskEnrollmentField.label: String get() = title
internal val app.model.TaskEnrollmentField.key: String get() = code
internal val EnrollmentsState.pendingCancel: app.model.EnrollmentDetail? get() = cancelItem
/** Nothing is left to hand in. */
internal val app.model.TaskProgress.completed: Boolean get() = !canSubmit
internal val app.model.TaskProgress.actionUrl: String? get() = executionUrl
/**
 * A blank label becomes null, so callers can supply a fallback with ?:.
 */
internal val app.model.TaskProgress.actionLabel: String? get() = displayTypeLabel.ifBlank { null }
internal val app.model.TaskProgress.cancellable: Boolean get() = canAbandon
internal val app.model.TaskProgress.deadline: String? get() = submitDeadline
internal fun formatDateTime(text: String?): String = app.util.DateFormatter.formatDateTime(text)

// State accessors the decompiled lambdas call (readFlag(state) = state.value, …).
internal fun <T> readStringField(state: androidx.compose.runtime.MutableState<T>): T = state.value
/**
 * This reader and every reader down to isBusy return state.value unchanged; only the names differ.
 * A read made inside a composable subscribes that composable to the state.
 */
internal fun <T> readFlag(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readListField(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readTextField(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readListValue(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readActiveFlag(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readEnabled(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readIntState(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> readStringValue(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> getDetailText(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> getDisplayText(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> getUploads(state: androidx.compose.runtime.MutableState<T>): T = state.value
internal fun <T> isBusy(state: androidx.compose.runtime.MutableState<T>): T = state.value
/**
 * This writer and every writer down to setUploads assign state.value, which notifies the state's
 * readers. None of them checks the value beyond its type T.
 */
internal fun <T> writeStringValue(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> writeStringField(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> writeBooleanValue(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setDetailText(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setDialogFlag(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setErrorMessage(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setRefreshFlag(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setDraftText(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }
internal fun <T> setUploads(state: androidx.compose.runtime.MutableState<T>, value: T) { state.value = value }

/**
 * Passes the short names on as enrollmentId and segment. Those named arguments do not match this
 * extension's own parameters, so the call reaches the other declaration rather than this one.
 */
internal suspend fun TaskApi.getEnrollmentPrivate(id: String, key: String, reason: String) = getEnrollmentPrivate(enrollmentId = id, segment = key, reason = reason)
internal val app.model.TaskEvidenceImage.imageUrl: String get() = url
internal val app.model.TaskEvidenceImage.imageId: String get() = id

/**
 * Forwards to the TaskScreens object's renderTaskCard.
 */
@androidx.compose.runtime.Composable
internal fun renderTaskCard(item: TaskItem, onClick: () -> Unit) = TaskScreens.renderTaskCard(item, onClick)

/**
 * api defaults to null and reaches showEvidenceImage as given.
 */
@androidx.compose.runtime.Composable
internal fun EvidenceImage(url: String, description: String, api: TaskApi? = null) = showEvidenceImage(url, description, api)
/**
 * Any throwable that is not an ApiException gives 0; for example, an IOException yields 0.
 */
internal val Throwable.code: Int get() = (this as? app.api.ApiException)?.code ?: 0
internal val SdkHost.prefsCache: app.invite2.AdSession get() = session
internal fun app.model.JsonWrapper.string(key: String): String = readString(key)
/** Whether the execution may still be abandoned (EnrollmentDetail.canAbandon). */
internal fun app.model.EnrollmentDetail.isOverdueNow(): Boolean = canAbandon()

/**
 * The first five arguments fill the component's parameters by position, so processedCount lands
 * where the wallet's version passes requestKey. autoLoad becomes enabled.
 */
@androidx.compose.runtime.Composable
internal fun PaginationFooter(hasMore: Boolean, loadingMore: Boolean, error: String?, processedCount: Int, onLoadMore: () -> Unit, autoLoad: Boolean) =
    app.ui.components.PaginationFooter(hasMore, loadingMore, error, processedCount, onLoadMore, enabled = autoLoad)

/** The task tab's view model under the name the list callbacks use. */
internal typealias FeedViewModel2 = CheckInViewModel
internal fun CheckInViewModel.loadMore() = refreshAvailability()
internal fun CheckInViewModel.refresh() = startSyncing()
internal fun CheckInViewModel.selectType(type: String?) = selectCategory(type)
/**
 * Both silentRefresh and the nav shim's claimReward call resyncPages.
 */
internal fun CheckInViewModel.silentRefresh() = resyncPages()
internal fun CheckInViewModel.sign() = signIn()
internal fun CheckInViewModel.consumeMessage() = clearMessage()
/**
 * Unlike formatDateTime above, this goes through DateFormatter.format.
 */
internal fun formatDate(text: String?): String = app.util.DateFormatter.format(text)
/** The task at its current issue when none is picked yet. */
internal suspend fun TaskApi.fetchTask(taskId: String, issueId: String?) = fetchTask(taskId, issueId.orEmpty())
/**
 * A null versionId is sent as an empty string, as fetchTask does with a null issueId.
 */
internal suspend fun TaskApi.uploadAsset(taskId: String, fieldCode: String, data: ByteArray, versionId: String?) =
    uploadAsset(taskId, fieldCode, data, versionId.orEmpty())
internal val app.model.TaskEvidenceSubmission.isReviewOverdue: Boolean get() = reviewOverdue
