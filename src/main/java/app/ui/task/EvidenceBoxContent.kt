/*
 * Lays out the body of one task requirement, with the example image and the evidence list side by
 * side or stacked. Both branches build the same EvidenceListContent from the constructor's state
 * holders. That means the picker launcher, the uploads map, the busy flag and the draft text are
 * shared with whoever created this instance. The example is rendered through
 * QualifiedExampleContent only when the requirement has an exampleUrl.
 */
package app.ui.task

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.auth.TaskApi
import app.model.TaskEvidenceImage
import app.model.TaskRequirement
import app.theme.Dimens

private class EvidenceBoxContent(
    private val requirement: TaskRequirement,
    private val widthRatio: Float,
    private val items: List<TaskEvidenceImage>,
    private val enabled: Boolean,
    private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val api: TaskApi,
    private val textValues: MutableState<String>,
    private val uploads: MutableState<Map<String, List<TaskEvidenceImage>>>,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.content() {
        // Example and evidence side by side when there is room, otherwise stacked
        if (requirement.exampleUrl != null && maxWidth >= 280.dp && widthRatio <= 1.3f) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weight on both boxes splits the row width evenly after the 12-step
                // spacing, with each side pinned to the top start.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    QualifiedExampleContent(requirement).renderQualifiedExample()
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Gets the same submitting state that the upload and submit coroutines reset,
                    // passed in as busy, along with enabled as editable.
                    EvidenceListContent(
                        evidences = items,
                        requirement = requirement,
                        editable = enabled,
                        launcher = pickLauncher,
                        api = api,
                        uploads = uploads,
                        busy = submitting,
                        draftText = textValues,
                    ).renderEvidence()
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                horizontalAlignment = Alignment.Start,
            ) {
                // When stacked, a missing example simply drops out and only the evidence list is
                // shown.
                if (requirement.exampleUrl != null) {
                    QualifiedExampleContent(requirement).renderQualifiedExample()
                }
                EvidenceListContent(
                    evidences = items,
                    requirement = requirement,
                    editable = enabled,
                    launcher = pickLauncher,
                    api = api,
                    uploads = uploads,
                    busy = submitting,
                    draftText = textValues,
                ).renderEvidence()
            }
        }
    }
}
