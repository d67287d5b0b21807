package app.launch

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Requests focus once the pager has settled on [page]. */
internal fun PagerFocusEffect(
    state: PagerState,
    page: Int,
    requester: FocusRequester,
): suspend CoroutineScope.() -> Unit = {
    if (state.settledPage == page) {
        // Runs only when the pager has settled on page; otherwise focus is skipped without
        // retrying.
        requester.requestFocus()
    }
}
