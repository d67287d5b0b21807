/*
 * Holds the banner ad state for the UI. Construction starts a single background load: it reads the
 * ad config, keeps only banner slots, fetches the current user, and stores the first eligible slot
 * as AdLoaded, or AdIdle if none is eligible. showTabBanner works only after that load has stored
 * a slot, and it replaces the state with whatever the display call returns.
 */
package app.ui.components

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlotType
import app.model.AdState
import app.model.AppMe
import kotlinx.coroutines.launch

/**
 * Banner ViewModel — loads a banner ad in the background.
 */
class BannerViewModel(
    private val container: SdkHost,
) : ViewModel() {

    /**
     * This is a Compose state holder, so composables that read getState recompose when setState
     * changes it; it starts as AdIdle until a slot is found.
     */
    private val state = mutableStateOf<AdState>(AdState.AdIdle)

    fun getState(): AdState = state.value

    /**
     * The state field is declared above this block, so it is already initialized when the load
     * coroutine writes to it.
     */
    init {
        loadBanner()
    }

    private fun loadBanner() {
        viewModelScope.launch {
            val configResult = container.adsRepository.loadConfig()
            // A failed or non-Success config result falls back to AdConfig.EMPTY instead of
            // aborting the load.
            val cfg = (configResult as? Result.Success<*>)?.value as AdConfig? ?: AdConfig.EMPTY
            if (cfg.adsDisabled) return@launch
            val slots = cfg.filterSlotsByType(AdSlotType.BANNER)
            if (slots.isEmpty()) return@launch

            val rr = container.authService.me()
            // If the user lookup fails, the coroutine returns and the state is left unchanged
            // rather than reset.
            val me = (rr as? Result.Success<*>)?.value as AppMe? ?: return@launch

            // The new-user flag is true when the account was created within the strategy's
            // newUserDays.
            val slot = AdEligibility.firstEligibleSlot(
                slots = slots,
                session = container.session,
                strategy = cfg.strategy,
                isNewUser = me.isCreatedWithinDays(cfg.strategy.newUserDays),
            )

            // A null result, meaning no slot passed eligibility, resets the state to AdIdle.
            setState(slot?.let { AdState.AdLoaded(it) } ?: AdState.AdIdle)
        }
    }

    fun setState(value: AdState) {
        state.value = value
    }

    /** Shows the loaded banner slot in [host] under the "tab_banner" scene. */
    fun showTabBanner(host: ViewGroup) {
        when (val current = getState()) {
            is AdState.AdLoaded -> {
                // A loaded state without a slot shows nothing.
                val slot = current.slot ?: return
                viewModelScope.launch {
                    // The slot is copied with its scene set to "tab_banner", so the stored slot
                    // itself is not modified.
                    setState(container.rewardFlow.showRewardedAd(slot.copy(scene = "tab_banner"), host))
                }
            }
            else -> Unit
        }
    }

    fun clearState() {
        setState(AdState.AdIdle)
    }
}
