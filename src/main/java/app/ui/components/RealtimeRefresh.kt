package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.locals.AppLocals
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce

/**
 * Collects `sdkHost.realtime.messageFlow` while the lifecycle is at least STARTED and calls
 * [refresh] on every emission.
 */
@OptIn(FlowPreview::class)
@Composable
fun RealtimeRefresh(refresh: () -> Unit) {
    val sdkHost = AppLocals.sdkHost.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // refresh is a fresh lambda per recomposition (a trailing `{ … }` block); read it through
    // rememberUpdatedState so effect restarts don't occur when only the lambda identity changes.
    val currentRefresh by rememberUpdatedState(refresh)

    // Keyed on sdkHost and lifecycleOwner only. A change in either cancels collection and starts
    // over; a new refresh lambda does not.
    LaunchedEffect(sdkHost, lifecycleOwner) {
        // Collect only while the lifecycle is at least STARTED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // This block is cancelled below STARTED and rerun on return, so the flow is
            // collected afresh each time.
            sdkHost.realtime.messageFlow.debounce {
                sdkHost.realtime.refreshMs
            }.collect {
                // Read fresh through the lambda at emit-time so each emit picks up the latest
                // caller lambda without restarting the collector.
                currentRefresh()
            }
        }
    }
}
