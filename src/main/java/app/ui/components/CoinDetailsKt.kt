/*
 * Lets any element reveal an exact value on demand. A long hold, the Menu key or an accessibility
 * action opens a dialog showing exactText. A tap, Enter or D-pad centre runs the optional
 * onConfirm with click feedback. A single boolean state drives the dialog: the semantics, key and
 * pointer handlers set it through writeDialogOpen, and the dialog's button and dismissal clear it.
 * The callback is read through an updated-state holder so long-lived handlers still call the
 * newest lambda.
 */
package app.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import app.sound.ClickFeedback
import app.theme.AppTheme
import app.config.AppConfig

@Composable
fun Modifier.coinDetails(
    exactText: String,
    onConfirm: (() -> Unit)? = null
): Modifier {
    // Keyed on exactText, so a new value starts with the dialog closed instead of inheriting an
    // open one.
    val showDialog = remember(exactText) { mutableStateOf(false) }
    val clickFeedback = LocalClickFeedback.current
    // The pointerInput block restarts only when exactText changes, so it reads this holder at
    // event time to reach the latest onConfirm.
    val confirmRef = rememberUpdatedState(onConfirm)

    // The dialog is composed only while the flag is true; the button and an outside dismissal both
    // reset it to false.
    if (readDialogOpen(showDialog)) {
        val desc = "完整" + AppConfig.instance.brandName + "数额"
        AppDialog(
            title = desc,
            description = {
                ConfiguredText(
                    text = exactText,
                    style = AppTheme.type.body,
                    color = AppTheme.colors.text
                )
            },
            footer = {
                RenderBlockButton(
                    text = "我知道了",
                    onClick = { closeDialog(showDialog) }
                )
            },
            onDismiss = { closeDialog(showDialog) }
        )
    }

    return this
        .semantics {
            // Screen readers announce the exact value even while the dialog is closed.
            stateDescription = exactText
            val hintText = "查看完整" + AppConfig.instance.brandName + "数额"
            customActions = listOf(
                CustomAccessibilityAction(hintText) {
                    writeDialogOpen(showDialog, true)
                    true
                }
            )
            onLongClick(hintText) {
                writeDialogOpen(showDialog, true)
                true
            }
            // The click action is added only if a callback was passed in this composition, yet it
            // reads confirmRef, so the newest callback is the one that runs.
            if (onConfirm != null) {
                onClick { dismissAndConfirm(
                    clickFeedback = clickFeedback,
                    confirmRef = confirmRef
                ) }
            }
        }
        .onKeyEvent { event ->
            val matched = when {
                event.type.equals(KeyEventType.KeyUp) &&
                    event.key.equals(Key.Menu) -> {
                    writeDialogOpen(showDialog, true)
                    true
                }
                event.type.equals(KeyEventType.KeyUp) &&
                    (event.key.equals(Key.Enter) ||
                     event.key.equals(Key.DirectionCenter)) -> {
                    // Returning false when no callback is set leaves the Enter event unhandled so
                    // it can propagate.
                    if (readConfirmCallback(confirmRef) != null) {
                        clickFeedback.feedback()
                        readConfirmCallback(confirmRef)?.invoke()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
            matched
        }
        .focusable()
        .focusHighlight(showBorder = true, scaleOnFocus = true)
        .pointerInput(exactText) {
            awaitEachGesture {
                tapGestureCoroutine(
                    confirmRef = confirmRef,
                    showDialog = showDialog,
                    clickFeedback = clickFeedback
                )
            }
        }
}

private fun readDialogOpen(holder: MutableState<Boolean>): Boolean = holder.value

internal fun writeDialogOpen(holder: MutableState<Boolean>, open: Boolean) {
    holder.value = open
}

internal fun readConfirmCallback(holder: State<(() -> Unit)?>): (() -> Unit)? = holder.value

private fun closeDialog(holder: MutableState<Boolean>) {
    writeDialogOpen(holder, false)
}

/**
 * Reports the action as handled even when no callback is set, after playing feedback.
 */
private fun dismissAndConfirm(
    clickFeedback: ClickFeedback,
    confirmRef: State<(() -> Unit)?>
) = true.also {
    clickFeedback.feedback()
    readConfirmCallback(confirmRef)?.invoke()
}
