package app.ui.discover

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.CapabilityKind
import app.model.WealthSnap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class FeedViewModel(
    private val container: SdkHost
) : ViewModel() {
    private val state = mutableStateOf(DiscoverState())
    // Incremented on every load; results from an older load are dropped.
    private var loadToken = 0
    private var lastKey: String = ""
    private var loading = false

    fun getUiState(): DiscoverState {
        return state.value
    }

    private suspend fun loadData(force: Boolean) {
        coroutineScope {
            val token = ++loadToken
            loading = true
            lastKey = buildKey()
            val layout = container.styleResolver.layout
            val auth = container.tokenService.refreshUser()
            // refreshUser suspends, so a newer load may have started meanwhile; a superseded load
            // must not touch state.
            if (token != loadToken) return@coroutineScope
            val flags = container.styleStore.featureFlags
            state.value = state.value.copy(
                guest = (auth as? Result.Ok)?.value?.guest ?: state.value.guest,
                nickname = (auth as? Result.Ok)?.value?.nickname ?: state.value.nickname,
                avatarUri = if (auth is Result.Ok) auth.value.avatarUri else state.value.avatarUri,
                levelName = if (auth is Result.Ok) auth.value.level?.name?.takeIf { it.isNotBlank() } else state.value.levelName,
                featureFlags = flags
            )
            // Each section updates the state as soon as its own request finishes.
            val jobs = listOf(
                launch {
                    // A layout without a "carousel" node skips the request and clears banners. A
                    // failed request keeps the previous banners and only sets the error.
                    val banners = if (layout.findNode("carousel") != null) container.contentService.fetchBanners() else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        bannersLoading = false,
                        banners = if (banners == null) emptyList() else (banners as? Result.Ok)?.value ?: state.value.banners,
                        bannersError = (banners as? Result.Fail)?.let { ErrorMapper.map(it.error) }
                    )
                },
                launch {
                    val snapshot = container.taskService.loadSnapshot()
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        walletLoading = false,
                        walletLoaded = state.value.walletLoaded || snapshot is Result.Ok,
                        walletError = (snapshot as? Result.Fail)?.let { ErrorMapper.map(it.error) },
                        wallet = (snapshot as? Result.Ok)?.value ?: state.value.wallet
                    )
                },
                launch {
                    val notices = if (layout.findNode("notice") != null) container.messageService.loadMessages(1) else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        noticesLoading = false,
                        notices = if (notices == null) emptyList() else (notices as? Result.Ok)?.value?.items ?: state.value.notices,
                        noticesError = (notices as? Result.Fail)?.let { ErrorMapper.map(it.error) }
                    )
                },
                launch {
                    // Sign-in is requested only when the capability is enabled and the layout has
                    // a "sign_in" node. A null result resets the section: empty ladder, not signed
                    // today, not loaded.
                    val sign = if (flags.isEnabled(CapabilityKind.SignIn) && layout.findNode("sign_in") != null)
                        container.rewardService.loadSignInStatus() else null
                    if (token != loadToken) return@launch
                    state.value = state.value.copy(
                        signInLoading = false,
                        signInLoaded = sign != null && (state.value.signInLoaded || sign is Result.Ok),
                        signInError = (sign as? Result.Fail)?.let { ErrorMapper.map(it.error) },
                        streakDays = (sign as? Result.Ok)?.value?.days ?: state.value.streakDays,
                        signInLadder = if (sign == null) emptyList() else (sign as? Result.Ok)?.value?.ladder ?: state.value.signInLadder,
                        signedToday = if (sign == null) false else (sign as? Result.Ok)?.value?.signed ?: state.value.signedToday
                    )
                }
            )
            // Wait for every section so loading and refreshing are cleared only after all of them
            // have reported.
            for (job in jobs) job.join()
            // Only the newest load clears the flags; an older one finishing late would end the
            // newer load's spinner early.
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
        if (!loading && !state.value.loading && !state.value.refreshing) {
            viewModelScope.launch { loadData(true) }
        }
    }

    fun refreshIfChanged() {
        if (buildKey() != lastKey) {
            // Invalidate in-flight loads first, so none of them can write into the fresh default
            // state.
            loadToken++
            state.value = DiscoverState(featureFlags = container.styleStore.featureFlags)
            refresh()
        }
    }

    fun consumeMessage() {
        state.value = state.value.copy(message = null)
    }

    fun refresh() {
        state.value = state.value.copy(summaryError = null)
        viewModelScope.launch { loadData(false) }
    }

    private fun onWithdrawable(snapshot: WealthSnap) {
        state.value = state.value.copy(
            walletLoading = false,
            walletLoaded = true,
            walletError = null,
            wallet = snapshot
        )
    }

    fun refreshSummary() {
        if (state.value.refreshing) return
        state.value = state.value.copy(refreshing = true, summaryError = null)
        viewModelScope.launch { loadData(false) }
    }

    // Key describing the current layout and feature flags; a change triggers a full reload.
    private fun buildKey(): String {
        // Sorting by kind makes the key ignore node order; only products, tasks and reading
        // contribute their parameters.
        val nodes = container.styleResolver.layout.nodes
            .sortedBy { it.kind }
            .map { when(it.kind) {
                "products" -> it.kind + ":" + it.intParam("page_size") + ":" + it.strParam("sort")
                "tasks", "reading" -> it.kind + ":" + it.intParam("count") + ":" + it.strParam("sort")
                else -> it.kind
            } }
        return nodes.toString() + container.styleStore.featureFlags.toString()
    }

    init {
        // Snapshots pushed here bypass the load token and apply at any time, even during a load.
        container.taskService.watchSnapshot(viewModelScope) { summary -> onWithdrawable(summary) }
        refresh()
    }
}
