/*
 * Renders one requirement's evidence images as a column: a count header, then each image with an
 * optional remove button, then either a clickable picker area while more images may be added or an
 * empty-state text. The class shares three MutableState values with its caller, the uploads map,
 * the busy flag and the draft text, and reaches them through helper functions. Picking only
 * records requirement.code in the draft text and launches the photo picker. The picked Uri goes to
 * the launcher's own result callback, not to this class. Removing an image writes a new uploads
 * map whose entry for requirement.code leaves that image out.
 */
package app.ui.task

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.auth.TaskApi
import app.model.TaskEvidenceImage
import app.model.TaskRequirement

import app.theme.AppTheme
import app.theme.Dimens

import app.ui.components.AppIcons
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.RenderButton

/**
 * removeEvidence rebuilds the uploads entry for requirement.code from evidences. Whatever that
 * entry held before is replaced by evidences minus the removed image.
 */
class EvidenceListContent(
    private val evidences: List<TaskEvidenceImage>,
    private val requirement: TaskRequirement,
    private val editable: Boolean,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val api: TaskApi,
    private val uploads: MutableState<Map<String, List<TaskEvidenceImage>>>,
    private val busy: MutableState<Boolean>,
    private val draftText: MutableState<String>,
) {
    @Composable
    fun renderEvidence() {
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows the current count followed by requirement.minCount and maxCount.
            // For example, two images with limits 1 and 3 render the numbers 2, 1 and 3.
            ConfiguredText(
                text = "\u6211\u7684\u51ed\u8bc1 ${evidences.size} \u5f20 \u00b7 \u8981\u6c42 ${requirement.minCount}\uff5e${requirement.maxCount} \u5f20",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.body,
            )
            // index starts at zero, so the descriptions number the images from 1.
            evidences.forEachIndexed { index, evidence ->
                showEvidenceImage(
                    url = evidence.imageUrl,
                    description = "${requirement.title}\u51ed\u8bc1 ${index + 1}",
                    api = api,
                )
                // The remove button appears only when editable and is disabled while isBusy
                // reports true.
                if (editable) {
                    RenderButton(
                        text = "\u79fb\u9664\u8fd9\u5f20",
                        onClick = { removeEvidence(requirement, evidences, uploads, evidence) },
                        style = ButtonStyle.Quiet,
                        size = ButtonSize.Xs,
                        enabled = !isBusy(busy),
                        testTag = "task-evidence.task-evidence.button-2",
                    )
                }
            }
            // The picker shows only when editable and under maxCount. With maxCount 3 and three
            // images, nothing replaces it because the list is not empty. The empty-state text
            // appears only when the list is empty and the picker is hidden, that is, when not
            // editable or when maxCount is 0.
            if (editable && evidences.size < requirement.maxCount) {
                // Bordered, clickable area that opens the image picker
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing8, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 160.dp)
                            .background(AppTheme.colors.surfaceVariant, RoundedCornerShape(Dimens.cornerRadius))
                            .border(1.dp, AppTheme.colors.border, RoundedCornerShape(Dimens.cornerRadius))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = !isBusy(busy),
                                onClickLabel = "\u9009\u62e9\u622a\u56fe",
                                onClick = { pickScreenshot(requirement, launcher, draftText) },
                            )
                            .padding(Dimens.spacing12),
                ) {
                    // The icon has no content description because the clickable area carries its
                    // own click label.
                    ConfiguredIcon(
                        icon = AppIcons.plus,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = AppTheme.colors.accent,
                    )
                    // While busy, the label switches to different text and the click above is
                    // disabled.
                    ConfiguredText(
                        text = if (isBusy(busy)) "\u5904\u7406\u4e2d\u2026" else "\u9009\u62e9\u622a\u56fe",
                        color = AppTheme.colors.accent,
                        style = AppTheme.type.label,
                    )
                    // The remaining count is maxCount minus the current size, for example 3 − 1 =
                    // 2. It is at least 1 here because this branch requires size < maxCount.
                    ConfiguredText(
                        text = "\u8fd8\u53ef\u4e0a\u4f20 ${requirement.maxCount - evidences.size} \u5f20",
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.type.body,
                    )
                }
            } else if (evidences.isEmpty()) {
                ConfiguredText(
                    text = "\u5c1a\u672a\u4e0a\u4f20\u51ed\u8bc1",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.body,
                )
            }
        }
    }

    /**
     * The helpers hold no state of their own; each receives the state it changes as a parameter.
     */
    private companion object {
        private fun pickScreenshot(
            requirement: TaskRequirement,
            launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
            draftText: MutableState<String>,
        ) {
            // requirement.code is written to draftText before the launch, so it is already set
            // when any picker result arrives.
            setDraftText(draftText, requirement.code)
            // ImageOnly limits the picker to images.
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        private fun removeEvidence(
            requirement: TaskRequirement,
            evidences: List<TaskEvidenceImage>,
            uploads: MutableState<Map<String, List<TaskEvidenceImage>>>,
            evidence: TaskEvidenceImage,
        ) {
            // Adding a pair to the map yields a new map with that key replaced. filterNot drops
            // every image whose imageId matches, so entries sharing that id are all removed.
            setUploads(
                uploads,
                getUploads(uploads) + (requirement.code to evidences.filterNot { it.imageId == evidence.imageId }),
            )
        }
    }
}
