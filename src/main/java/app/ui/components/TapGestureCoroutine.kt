/*
 * Classifies one pointer gesture. pressTimeoutCoroutine watches the press under a 500 ms limit,
 * and a release inside that limit runs the confirm callback. A press still held when the limit
 * expires opens the dialog once every pointer lifts.
 */
package app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref
import app.sound.ClickFeedback

// A release within 500 ms counts as a tap; holding longer opens the dialog once all pointers are up.
internal suspend fun AwaitPointerEventScope.tapGestureCoroutine(
    confirmRef: State<(() -> Unit)?>,
    showDialog: MutableState<Boolean>,
    clickFeedback: ClickFeedback
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val isLongPressed = Ref.BooleanRef()

    val longPressResult = withTimeoutOrNull(500L) {
        pressTimeoutCoroutine(down, isLongPressed, confirmRef)
    }

    // Non-null means the press ended before the timeout; movement or consumption also end it
    // early, but with the flag false, so nothing runs.
    if (longPressResult != null) {
        if (isLongPressed.element) {
            val cb = readConfirmCallback(confirmRef)
            if (cb != null) {
                clickFeedback.feedback()
                cb.invoke()
            }
        }
        return
    }

    // Consuming every change until all pointers are up keeps the held press's release from
    // reaching other handlers as a click.
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })

    writeDialogOpen(showDialog, true)
}
