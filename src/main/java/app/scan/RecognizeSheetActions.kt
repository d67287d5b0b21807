/*
 * Hides manual input, then submits the typed code for recognition.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.RenderBlockButton

@Composable
internal fun ColumnScope.RecognizeSheetActions(
    scanState: ScanState,
    manualInputShown: MutableState<Boolean>,
    code: MutableState<String>,
    onRecognize: (String) -> Unit,
) {
    // The button is enabled only when the code is exactly 8 characters and no peek lookup is
    // loading, so a 7-character code keeps it disabled.
    RenderBlockButton(
        text = "识别并查看家庭",
        onClick = {
            manualInputShown.value = false
            onRecognize(code.value)
        },
        enabled = code.value.length == 8 && !scanState.isPeekLoading,
    )
}
