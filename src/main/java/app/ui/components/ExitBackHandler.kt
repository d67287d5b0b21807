/*
 * Intercepts back presses so that onExit runs only for a second press that comes less than 2000 ms
 * after the first, timed on the monotonic elapsedRealtime clock. A lone press only stores its time
 * and shows a hint. The stored time is remembered state, where null means no first press is
 * pending.
 */
package app.ui.components

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * Requires a second back press within two seconds to call [onExit];
 * the first press only shows a hint. Leaving the screen resets the wait.
 */
@Composable
fun ExitBackHandler(
    tab: Tab,
    enabled: Boolean = true,
    onExit: () -> Unit
) {
    val appMessage = LocalAppMessage.current
    // Keying on tab and enabled discards any pending first press when either changes.
    val lastBackPressTime = remember(tab, enabled) { mutableStateOf<Long?>(null) }

    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        lastBackPressTime.resetBackPressTime()
    }

    BackHandler(enabled = enabled) {
        lastBackPressTime.onBackPressed(
            onExit = onExit,
            appMessage = appMessage,
        )
    }
}

private var MutableState<Long?>.backPressTime: Long?
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<Long?>.resetBackPressTime() {
    backPressTime = null
}

private fun MutableState<Long?>.onBackPressed(
    onExit: () -> Unit,
    appMessage: AppMessageState,
) {
    val currentTime = SystemClock.elapsedRealtime()
    val lastTime = backPressTime

    // A first press at 10000 and a second at 11500 give 1500, so the app exits. A second press at
    // 12000 gives exactly 2000, which is not less, so it counts as a new first press.
    if (lastTime != null && currentTime - lastTime < 2000L) {
        // Clearing first means that if the screen stays, leaving again needs two presses.
        backPressTime = null
        onExit()
    } else {
        backPressTime = currentTime
        appMessage.show("\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u9000\u51fa\u5e94\u7528")
    }
}
