/*
 * Tracks one pointer after its down event until it is released, disappears, is consumed or moves
 * too far; only a release within the slop sets the shared flag.
 */
package app.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.pressTimeoutCoroutine(
    down: PointerInputChange,
    flag: Ref.BooleanRef,
    confirmRef: State<(() -> Unit)?>
): Boolean {
    val moveSlop = 8.dp.toPx()
    while (true) {
        val waitEvent = awaitPointerEvent(PointerEventPass.Initial)
        val candidate = waitEvent.changes.firstOrNull { it.id == down.id }
        // Any of these ends tracking with the flag unset; e.g. a 10 dp drift exceeds the 8 dp
        // slop.
        if (candidate == null || candidate.isConsumed || (candidate.position - down.position).getDistance() > moveSlop) return false
        if (!candidate.pressed) {
            flag.element = true
            // The release is consumed only when a confirm callback exists, so without one the tap
            // remains visible to other handlers.
            if (readConfirmCallback(confirmRef) != null) candidate.consume()
            return false
        }
    }
}
