/*
 * Holds the main screen's Compose state and fills it by fetching the user, task snapshot, invite,
 * execution history and, when enabled, family and sign-in data in parallel from the SdkHost
 * services. Snapshots pushed by the task service update the summary between fetches. Each fetch
 * takes a request token, and only the newest run writes its results to state. A separate version
 * check sets the update fields and may start an update through the location service.
 */
package app.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.CapabilityKind
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class MainViewModel(private val container: SdkHost) : ViewModel() {
  var uiState by mutableStateOf(MainUiState())
    private set
  /**
   * Incremented by every loadData call; a run whose token no longer matches skips its state write,
   * so an older, slower load cannot overwrite newer results.
   */
  private var requestId = 0
  /**
   * Lets only one forced load run at a time; it is reset in a finally so a failed or cancelled
   * load does not block later calls.
   */
  private var updateRunning = false

  init {
    // Each pushed snapshot marks a new reward and clears historyError without touching the loading
    // or refreshing flags.
    container.getTaskService().observeSnapshots(viewModelScope) { summary ->
      uiState = uiState.copy(summary = summary, hasNewReward = true, historyError = null)
    }
    loadInitialData()
  }

  fun refresh() {
    // Repeated calls are ignored until a non-stale loadData run clears refreshing at its end.
    if (uiState.refreshing) return
    uiState = uiState.copy(refreshing = true)
    viewModelScope.launch { loadData(false) }
  }

  fun checkUpdateOnce() {
    // Returns early while a visible load is running; this path never sets loading or refreshing,
    // so the screen shows no progress for it.
    if (uiState.loading || uiState.refreshing || updateRunning) return
    updateRunning = true
    viewModelScope.launch {
      try {
        loadData(true)
      } finally {
        updateRunning = false
      }
    }
  }

  fun clearMessage() {
    uiState = uiState.copy(notice = null)
  }

  fun loadInitialData() {
    uiState = uiState.copy(loading = true, error = null)
    viewModelScope.launch { loadData(false) }
  }

  private suspend fun loadData(force: Boolean) {
    // Pre-increment, so the first call gets token 1 and each later call gets a larger one.
    val token = ++requestId
    coroutineScope {
      val meDeferred = async { container.getSessionRecovery().fetchMe() }
      val summaryDeferred = async { container.getTaskService().fetchSnapshot() }
      val inviteDeferred = async { container.getRewardService().getMyInvite() }
      val historyDeferred = async { container.getWalletService().listExecutions(limit = 50) }
      // Family and sign-in are fetched only when the cache store enables that capability;
      // otherwise their deferred and result stay null.
      val familyDeferred =
          if (container.getCacheStore().isEnabled(CapabilityKind.Family)) {
            async { container.getEventService().getMe() }
          } else {
            null
          }
      val signInDeferred =
          if (container.getCacheStore().isEnabled(CapabilityKind.SignIn)) {
            async { container.getTokenService().fetchSignInStatus() }
          } else {
            null
          }

      val meResult = meDeferred.await()
      val summaryResult = summaryDeferred.await()
      val inviteResult = inviteDeferred.await()
      val historyResult = historyDeferred.await()
      val familyResult = familyDeferred?.await()
      val signInResult = signInDeferred?.await()

      // A newer request has started; drop this stale result.
      if (token != requestId) return@coroutineScope
      // A failed fetch falls back to the current state, so a partial failure keeps earlier data.
      val user = (meResult as? Result.Success)?.value ?: uiState.user
      val summary = (summaryResult as? Result.Success)?.value ?: uiState.summary
      // Only a failed snapshot fetch sets historyError; a successful one clears it to null.
      val historyError = (summaryResult as? Result.Failure)?.let { ErrorMapper.toMessage(it.error) }
      uiState = uiState.copy(
        loading = false,
        refreshing = false,
        user = user,
        summary = summary,
        hasNewReward = summaryResult is Result.Success || uiState.hasNewReward,
        historyError = historyError,
        invite = (inviteResult as? Result.Success)?.value ?: uiState.invite,
        flags = container.getCacheStore().currentFlags(),
        newUserReward = user?.newUserReward,
        family = familyResult?.let { (it as? Result.Success)?.value ?: uiState.family },
        signIn = (signInResult as? Result.Success)?.value ?: uiState.signIn,
        taskCount = (historyResult as? Result.Success)?.value?.total ?: uiState.taskCount,
        pendingCount =
            (historyResult as? Result.Success)
                ?.value
                ?.items
                ?.count { it.status == "SUBMITTED" || it.status == "VERIFIED" }
                ?: uiState.pendingCount,
        error =
            if (force && meResult is Result.Failure) {
              // On a forced load, a failed fetchMe keeps the existing error; otherwise error
              // becomes the mapped message, or null on success.
              uiState.error
            } else {
              (meResult as? Result.Failure)?.let { ErrorMapper.toMessage(it.error) }
            },
      )
    }
  }

  fun checkVersion() {
    viewModelScope.launch {
      when (val result = container.getSyncService().fetchVersionCheck()) {
        is Result.Success -> {
          val version = result.value
          val latest = version.latest
          uiState =
              uiState.copy(
                  update = latest,
                  showUpdate = version.hasUpdate)
          // The update starts only when hasUpdate is true and latest is non-null; every other
          // success shows a fixed notice instead.
          if (version.hasUpdate && latest != null) {
            container.getLocationService().startUpdate(latest, version.forceUpdate)
          } else {
            uiState = uiState.copy(notice = "当前已是最新版本")
          }
        }
        is Result.Failure -> uiState = uiState.copy(notice = ErrorMapper.toMessage(result.error))
      }
    }
  }


  // The names the nav layer calls these by.
  fun load() = loadInitialData()
  fun loadTicket() = loadInitialData()
  fun refreshProfile() = refresh()
  fun silentRefresh() = checkUpdateOnce()
  fun checkUpdate() = checkVersion()
  fun consumeMessage() = clearMessage()
}
