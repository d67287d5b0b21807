package app.ui.components

import app.auth.WatchRecord
import app.model.QuaviFenState
import app.quavifen.QuaviFenController
import app.quavifen.QuaviFenUiState
import app.quavifen.RewardLedgerEntry

// The names the reward box dialog calls on its controller, each delegating to the real member.

internal fun QuaviFenController.getIsLoading(): Boolean = loading
internal fun QuaviFenController.getUiState(): QuaviFenUiState = uiState
internal fun QuaviFenController.getMessage(): RewardLedgerEntry? = message
internal fun QuaviFenController.getBoxInfo(): QuaviFenState? = boxInfo
internal fun QuaviFenController.getIsUnlocking(): Boolean = unlocking
internal fun QuaviFenController.getStatusText(): String? = statusText
/** Today's watch ledger, paged by loadMoreToday. */
internal fun QuaviFenController.getRewardItems(): List<WatchRecord> = claimedItems
internal fun QuaviFenController.getErrorText(): String? = errorText
internal fun QuaviFenController.isCanClaim(): Boolean = canClaim
internal fun QuaviFenController.isClaiming(): Boolean = claiming
internal fun QuaviFenController.play() = unlockReward()
internal fun QuaviFenController.dismiss() = stopLoading()
internal fun QuaviFenController.finishAnimation() = clearMessage()
internal fun QuaviFenController.loadMoreToday() = claimReward()

internal val QuaviFenState.statusMessage: String get() = message
/** A reward credited by this unlock whose opening animation has not run yet. */
internal val RewardLedgerEntry.shouldAnimate: Boolean get() = credited

typealias AppLocals = app.locals.AppLocals

@androidx.compose.runtime.Composable
fun QuaviFenIcon() = QuaviFenArtwork()
