/*
 * Holds the discover screen's state in a Compose state holder and fills it from the host's
 * repositories. Each load reads the layout and the current user, then runs four section requests
 * at once (banners, wallet, notices, sign-in). Each request writes only its own fields of the
 * state. A counter marks each load, so only the newest one may write state; refreshIfChanged
 * raises it to drop in-flight work when the layout or feature key changes. Wallet summaries pushed
 * by the repository's observer also update the wallet fields.
 */
package app.ui.discover

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.CapabilityKind
import app.model.WalletSummary
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class FeedViewModel(
    private val container: SdkHost
) : ViewModel() {
    private val state = mutableStateOf(DiscoverState())
    // Incremented on every load; results from an older load are dropped.
    private var loadToken = 0
    /**
     * Set from buildKey at the start of each load, so refreshIfChanged compares against the
     * configuration of the latest load.
     */
    private var lastKey: String = ""
    /**
     * Set at the start of each load and cleared only by a load that is still current, so a
     * superseded load leaves it set until a newer load finishes.
     */
    private var loading = false

    fun getUiState(): DiscoverState {
        return state.value
    }

    private suspend fun loadData(force: Boolean) {
        coroutineScope {
            val token = ++loadToken
            loading = true
            lastKey = buildKey()
            val layout = container.styleCache.style
            val auth = container.authService.me()
            // me() suspends, so a newer load may have started meanwhile; a superseded load
            // must not touch state.
            if (token != loadToken) return@coroutineScope
            val flags = container.sessionState.featureSet
            state.value = state.value.copy(
                isGuest = (auth as? Result.Success)?.value?.isGuest ?: state.value.isGuest,
                nickname = (auth as? Result.Success)?.value?.nickname ?: state.value.nickname,
                avatarUrl = if (auth is Result.Success) auth.value.avatarUrl else state.value.avatarUrl,
                levelName = if (auth is Result.Success) auth.value.level?.name?.takeIf { it.isNotBlank() } else state.value.levelName,
                flags = flags
            )
            // Each section updates the state as soon as its own request finishes.
            val jobs = listOf(
                launch {
                    // If the layout has no "carousel" node, nothing is requested: banners are
                    // emptied and the error is cleared. If the request fails, the old banners stay
                    // and the error is set.
                    val banners = if (layout.findNode("carousel") != null) container.readingRepository.fetchBanners() else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        bannersLoading = false,
                        banners = if (banners == null) emptyList() else (banners as? Result.Success)?.value ?: state.value.banners,
                        bannersError = (banners as? Result.Failure)?.let { ErrorMapper.map(it.error) }
                    )
                },
                launch {
                    // The wallet is refreshed on every load, whatever the layout.
                    val snapshot = container.walletRepository.refresh()
                    if (token != loadToken) return@launch
                    // Once any load has succeeded, walletLoaded stays true, even if later
                    // refreshes fail.
                    state.value = state.value.copy(
                        walletLoading = false,
                        walletLoaded = state.value.walletLoaded || snapshot is Result.Success,
                        walletError = (snapshot as? Result.Failure)?.let { ErrorMapper.map(it.error) },
                        wallet = (snapshot as? Result.Success)?.value ?: state.value.wallet
                    )
                },
                launch {
                    val notices = if (layout.findNode("notice") != null) container.notificationRepository.fetchPage(1) else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        noticesLoading = false,
                        notices = if (notices == null) emptyList() else (notices as? Result.Success)?.value?.items ?: state.value.notices,
                        noticesError = (notices as? Result.Failure)?.let { ErrorMapper.map(it.error) }
                    )
                },
                launch {
                    // Sign-in is fetched only when the SignIn capability is enabled and the layout
                    // has a "sign_in" node. When it is skipped, signInLoaded is false, the ladder
                    // is emptied and signedToday is false, but continuousDays keeps its old value.
                    val sign = if (flags.isEnabled(CapabilityKind.SignIn) && layout.findNode("sign_in") != null)
                        container.signInRepository.fetchSignInStatus() else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        signInLoading = false,
                        signInLoaded = sign != null && (state.value.signInLoaded || sign is Result.Success),
                        signInError = (sign as? Result.Failure)?.let { ErrorMapper.map(it.error) },
                        continuousDays = (sign as? Result.Success)?.value?.continuousDays ?: state.value.continuousDays,
                        signInLadder = if (sign == null) emptyList() else (sign as? Result.Success)?.value?.ladder ?: state.value.signInLadder,
                        signedToday = if (sign == null) false else (sign as? Result.Success)?.value?.signedToday ?: state.value.signedToday
                    )
                }
            )
            // Waiting for all four sections means the overall loading and refreshing flags are
            // cleared only after every section has written its result.
            for (job in jobs) job.join()
            if (token == loadToken) {
                loading = false
                state.value = state.value.copy(
                    loading = false,
                    contentRevision = state.value.contentRevision + 1,
                    refreshing = false
                )
            }
        }
    }

    fun loadIfIdle() {
        // Checks both the private flag and the state. A reset from refreshIfChanged clears the
        // state's loading flag while the private flag can still be set.
        if (!loading && !state.value.loading && !state.value.refreshing) {
            viewModelScope.launch { loadData(true) }
        }
    }

    fun refreshIfChanged() {
        if (buildKey() != lastKey) {
            // Raising the token makes every in-flight section discard its result before the state
            // is reset to defaults.
            loadToken++
            state.value = DiscoverState(flags = container.sessionState.featureSet)
            silentRefresh()
        }
    }

    fun consumeMessage() {
        state.value = state.value.copy(message = null)
    }

    fun silentRefresh() {
        viewModelScope.launch { loadData(false) }
    }

    /**
     * Writes wallet fields without any token check, so pushed summaries apply even while a load is
     * running.
     */
    private fun onWithdrawable(snapshot: WalletSummary) {
        state.value = state.value.copy(
            walletLoading = false,
            walletLoaded = true,
            walletError = null,
            wallet = snapshot
        )
    }

    fun refresh() {
        // Repeated pull-to-refresh calls are ignored until the current load clears the refreshing
        // flag.
        if (state.value.refreshing) return
        state.value = state.value.copy(refreshing = true)
        viewModelScope.launch { loadData(false) }
    }

    // Key describing the current layout and feature flags; a change triggers a full reload.
    private fun buildKey(): String {
        // Sorting by key makes the result independent of node order. For example, key "products"
        // with page_size 20 and sort "hot" gives "products:20:hot". Other keys contribute only
        // their name, so changes to their other fields do not trigger a reload.
        val nodes = container.styleCache.style.nodes
            .sortedBy { it.json.optString("key") }
            .map { when (val kind = it.json.optString("key")) {
                "products" -> kind + ":" + it.json.optInt("page_size") + ":" + it.json.optString("sort")
                "tasks", "reading" -> kind + ":" + it.json.optInt("count") + ":" + it.json.optString("sort")
                else -> kind
            } }
        return nodes.toString() + container.sessionState.featureSet.toString()
    }

    init {
        // The observer is registered before the first load is launched.
        container.walletRepository.observe(viewModelScope) { summary -> onWithdrawable(summary) }
        silentRefresh()
    }

    /** The name the nav layer calls [refreshIfChanged] by. */
    fun configurationChanged() = refreshIfChanged()

    /** The name the nav layer reads the state by. */
    @get:JvmName("uiStateValue")
    val uiState: DiscoverState get() = getUiState()
}
