/*
 * Renders task-sheet buttons in the caller's column: an optional start button and an unconditional
 * second button, both calling onStart before their own action.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.auth.TaskApi
import app.ui.components.ButtonStyle
import app.ui.components.RenderBlockButton

class SheetActions(
    private val hideStartButton: Boolean,
    private val onStart: () -> Unit,
    private val api: TaskApi?,
    private val rewardVisible: MutableState<Boolean>,
    private val onNoApi: () -> Unit,
    private val onReport: () -> Unit
) {
    @Composable
    fun SheetContent(scope: ColumnScope) {
        with(scope) {
            if (!hideStartButton) {
                // After onStart, a non-null api sets the shared rewardVisible flag to true; with
                // no api, onNoApi runs instead.
                RenderBlockButton("开始任务", onClick = {
                    onStart()
                    if (api != null) rewardVisible.value = true else onNoApi()
                })
            }
            // Shown even when hideStartButton is true; onStart runs first, then onReport.
            RenderBlockButton(
                "查看我的报名资格",
                variant = ButtonStyle.Outline,
                onClick = {
                    onStart()
                    onReport()
                }
            )
        }
    }
}
