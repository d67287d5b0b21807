/*
 * Renders a task's evidence panel: a status card, an optional list of earlier submissions, one
 * card per requirement for text entry or image upload, and a submit button. Drafts are held in two
 * remembered maps keyed by requirement code. They are seeded from the first entry of
 * progress.submissions and rebuilt whenever the enrollment or that submission's id changes. Every
 * image pick goes through one shared picker launcher, and uploadingCode tells its callback which
 * requirement to append to. Uploads and submit both set isSubmitting, which disables inputs until
 * the launched coroutine clears it. When mode is "PROVIDER" only the status card is shown.
 */
package app.ui.task

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.auth.TaskApi
import app.model.TaskEvidenceImage
import app.model.TaskEvidenceSubmission
import app.model.TaskProgress
import app.model.TaskRequirement as TaskProgressRequirement
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppMessageState
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.CoinStyle
import app.ui.components.CoinText
import app.ui.components.ConfiguredText
import app.ui.components.KeyValueRow
import app.ui.components.LocalAppMessage
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.TextField
import app.ui.components.noticeBar
import app.util.DateFormatter

/**
 * A null api makes canUpload false, so the panel becomes read-only. Any mode other than "MANUAL"
 * gets the non-manual card labels, but only "PROVIDER" hides the editing section below the card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
public fun TaskEvidence(enrollmentId: String, progress: TaskProgress, api: TaskApi?, onRefresh: () -> Unit, mode: String = "MANUAL") {
    val context: Context = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val message: AppMessageState = LocalAppMessage.current
    // The code treats the first submission as the current one and everything after it as history,
    // so the order of the list matters. An empty list gives null, empty drafts and the
    // not-yet-submitted review label.
    val submission: TaskEvidenceSubmission? = progress.submissions.firstOrNull()
    // Null evidence text is stored as an empty string. If the evidence list repeats a code,
    // associate keeps the last entry for it.
    val textValues: MutableState<Map<String, String>> = remember(
        enrollmentId,
        submission?.id
        ) {
        mutableStateOf(
            submission?.evidence?.associate { it.code to (it.text ?: "") } ?: emptyMap()
        )
        }
    // Because this map is keyed on the submission id, a new id after a refresh discards any local
    // uploads that were not sent and reseeds from the server's images.
    val uploads: MutableState<Map<String, List<TaskEvidenceImage>>> = remember(
        enrollmentId,
        submission?.id
        ) {
        mutableStateOf(
            submission?.evidence?.associate { it.code to it.images } ?: emptyMap()
        )
        }
    // This flag has no keys, so it survives recompositions regardless of enrollment changes. Both
    // the picker callback and the submit button check it, so only one upload or submit runs at a
    // time.
    val isSubmitting: MutableState<Boolean> = remember({
        mutableStateOf(value = false)
    })
    // The upload button sets this code just before launching the picker, and the result callback
    // reads it. It is not cleared afterwards, and the next button press overwrites it.
    val uploadingCode: MutableState<String?> = remember({
        mutableStateOf(value = null)
    })
    // The history toggle collapses again whenever a different enrollment is shown.
    val showHistory: MutableState<Boolean> = remember(
        enrollmentId
        ) {
        mutableStateOf(value = false)
        }
    // Editing needs both the server's permission and an API to upload and submit through.
    val canUpload: Boolean = progress.canSubmit && api != null
    // Uploads the picked image for the requirement that opened the picker
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), { uri ->
        val code = uploadingCode.value
        // The conditions are checked again here because state may change while the picker is open.
        // A cancelled pick delivers a null uri and is ignored.
        if (uri != null && code != null && api != null && !isSubmitting.value && canUpload) {
            val requirement = progress.requirements.find { it.code == code }
            // If the requirement has a maxCount of 3 and already holds 3 images, the pick is
            // dropped without any message. An unknown code is dropped the same way.
            if (requirement != null && (uploads.value[code]?.size ?: 0) < requirement.maxCount) {
                isSubmitting.value = true
                // The image is appended only after the upload returns, and the busy flag is cleared
                // whether the upload succeeds or fails.
                scope.launch {
                    UploadImageCoroutine(message, api, enrollmentId, code, context, uri, uploads, isSubmitting)()
                }
            }
        }
    })
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing32Alt)) {
        AppCard(testTag = "task-evidence.task-evidence.card") {
            // A null title for non-manual modes falls through to the alternate label on the next
            // line; the deadline label below works the same way.
            val cardTitle = if (mode == "MANUAL") "\u4ea4\u4ed8\u8fdb\u5ea6" else null
            ConfiguredText(cardTitle ?: "\u5b8c\u6210\u7ed3\u679c", style = AppTheme.type.caption, color = AppTheme.colors.textSecondary)
            ConfiguredText(progress.title, style = AppTheme.type.titleSmall, color = AppTheme.colors.textPrimary)
            KeyValueRow("\u5f53\u524d\u8fdb\u5ea6", progress.statusLabel, verticalPadding = 6.dp)
            val deadlineLabel = if (mode == "MANUAL") "\u6750\u6599\u622a\u6b62" else null
            KeyValueRow(deadlineLabel ?: "\u6267\u884c\u622a\u6b62", DateFormatter.formatDateTime(progress.submitDeadline), verticalPadding = 6.dp)
            // reviewRequired is checked first, so it wins over any providerResult. A
            // providerResult other than "success" or "fail", including null, gets the waiting
            // label.
            if (mode == "PROVIDER") {
                KeyValueRow("\u81ea\u52a8\u6838\u9a8c", if (progress.reviewRequired) "\u7b49\u5f85\u5e73\u53f0\u590d\u6838"
                else if (progress.providerResult == "success") "\u7ed3\u679c\u6210\u529f"
                else if (progress.providerResult == "fail") "\u7ed3\u679c\u5931\u8d25"
                else "\u7b49\u5f85\u56de\u6267", verticalPadding = 6.dp)
            }
            if (mode == "MANUAL") {
                // Only null, APPROVED, RETURNED and REJECTED get their own labels. Any other
                // status, including SUBMITTED and RECORDED, shows the pending-review label.
                val submissionStatus: String? = submission?.status
                val reviewLabel: String
                if (submissionStatus == null) reviewLabel = "\u5c1a\u672a\u63d0\u4ea4"
                else if (submissionStatus == "APPROVED") reviewLabel = "\u6750\u6599\u901a\u8fc7"
                else if (submissionStatus == "RETURNED") reviewLabel = "\u9000\u56de\u8865\u4ea4"
                else if (submissionStatus == "REJECTED") reviewLabel = "\u6750\u6599\u62d2\u7edd"
                else reviewLabel = "\u6750\u6599\u5f85\u5ba1\u6838"
                KeyValueRow("\u6750\u6599\u5ba1\u6838", reviewLabel, verticalPadding = 6.dp)
            }
            // The overdue notice needs both the flag and a status of exactly SUBMITTED. An overdue
            // submission that has already been decided shows no notice.
            if (submission?.isReviewOverdue == true && submission.status == "SUBMITTED") {
                Spacer(modifier = Modifier.height(Dimens.spacing8))
                noticeBar(message = "\u5ba1\u6838\u8d85\u65f6\uff0c\u7b49\u5f85\u5e73\u53f0\u5904\u7406\uff1b\u5df2\u63d0\u4ea4\u6750\u6599\u7ee7\u7eed\u6709\u6548\u3002")
            }
        }
        if (mode != "PROVIDER") {
            // The toggle appears only when there are two or more submissions, because the first
            // one is shown as the current one rather than as history.
            if (progress.submissions.size > 1) {
                RenderButton(onClick = {
                    showHistory.value = !showHistory.value
                    }, label = if (showHistory.value) "\u6536\u8d77\u5386\u53f2\u6750\u6599"
                    else "\u67e5\u770b\u5386\u53f2\u6750\u6599\u7248\u672c",
                    style = ButtonStyle.Text, size = ButtonSize.Sm, testTag = "task-evidence.task-evidence.button")
                if (showHistory.value) {
                    // History skips the current submission and shows the rest in reverse list
                    // order. For example, [A, B, C] renders C and then B.
                    progress.submissions.drop(1).asReversed().forEach({ history ->
                        AppCard(testTag = "task-evidence.task-evidence.card-2", verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                            ConfiguredText("\u6750\u6599\u7248\u672c" + " " + history.version, style = AppTheme.type.titleSmall)
                            val reason = history.reason
                            if (reason != null) {
                                ConfiguredText("\u5ba1\u6838\u610f\u89c1\uff1a" + reason)
                            }
                            history.evidence.forEach({ item ->
                                val requirement: TaskProgressRequirement? = progress.requirements.find { it.code == item.code }
                                ConfiguredText(requirement?.title ?: item.code)
                                val itemText = item.text
                                if (itemText != null) {
                                    ConfiguredText(itemText)
                                }
                                item.images.forEach({ image ->
                                    EvidenceImage(url = image.imageUrl, description = "\u5386\u53f2\u79c1\u6709\u51ed\u8bc1", api = api)
                                })
                            })
                        }
                    })
                }
            }
            // The heading switches to the already-submitted wording whenever editing is
            // unavailable.
            ConfiguredText(if (canUpload) "\u63d0\u4ea4\u4ea4\u4ed8\u6750\u6599"
            else "\u5df2\u63d0\u4ea4\u6750\u6599", style = AppTheme.type.titleMedium, color = AppTheme.colors.textPrimary)
            val rewardedAmount = progress.rewardedAmount
            if (rewardedAmount != null) {
                CoinText(value = rewardedAmount.toInt(), style = CoinStyle.Sm)
            }
            // progress.rejectReason takes precedence whenever it is non-null. For example, a
            // rejectReason of "  " hides submission.reason too, because takeIf then discards the
            // blank value instead of falling back.
            val reviewReason = (progress.rejectReason ?: submission?.reason)?.takeIf { it.isNotBlank() }
            if (reviewReason != null) {
                // The error colour is used when either the task status or the current submission's
                // status is RETURNED or REJECTED.
                ConfiguredText(text = "\u5ba1\u6838\u610f\u89c1\uff1a" + reviewReason, style = AppTheme.type.body, color = if (progress.status in listOf("RETURNED", "REJECTED") || submission?.status in listOf("RETURNED", "REJECTED")) AppTheme.colors.error else AppTheme.colors.textSecondary)
            }
            if (submission != null) {
                val submissionStatus: String = submission.status
                // Unlike the status card above, this caption gives RECORDED its own label. Any
                // other unlisted status shows the pending-review label.
                ConfiguredText(text = "\u63d0\u4ea4\u7248\u672c" + " " + submission.version + " \u00b7 " + (if (submissionStatus == "RECORDED") "\u6750\u6599\u5df2\u7559\u6863"
                else if (submissionStatus == "APPROVED") "\u6750\u6599\u901a\u8fc7"
                else if (submissionStatus == "REJECTED") "\u6750\u6599\u62d2\u7edd"
                else if (submissionStatus == "RETURNED") "\u9000\u56de\u8865\u4ea4"
                else "\u6750\u6599\u5f85\u5ba1\u6838"), style = AppTheme.type.caption, color = AppTheme.colors.textTertiary)
            }
            progress.requirements.forEach({ requirement ->
                AppCard(testTag = "task-evidence.task-evidence.card-3", verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                    // While a TEXT requirement is editable, the title is left out here because the
                    // input's label already contains it.
                    if (requirement.kind != "TEXT" || !canUpload) {
                        ConfiguredText(requirement.title, style = AppTheme.type.titleSmall, color = AppTheme.colors.textPrimary)
                    }
                    if (requirement.instruction.isNotBlank()) {
                        ConfiguredText(requirement.instruction, style = AppTheme.type.caption, color = AppTheme.colors.textSecondary)
                    }
                    if (requirement.kind == "TEXT") {
                        val exampleUrl = requirement.exampleUrl
                        if (exampleUrl != null) {
                            ConfiguredText(text = "\u5408\u683c\u793a\u4f8b", style = AppTheme.type.caption, color = AppTheme.colors.textTertiary)
                            EvidenceImage(url = exampleUrl, description = requirement.title + "\u5408\u683c\u793a\u4f8b")
                        }
                        if (canUpload) {
                            val currentText: String = textValues.value[requirement.code] ?: ""
                            TextField(value = currentText, onValueChange = { value ->
                                if (value.length <= 2000) {
                                    // Assigning a new map, built with plus, is what updates the
                                    // state and triggers recomposition.
                                    textValues.value = textValues.value + (requirement.code to value)
                                }
                            }, label = "\u8bf7\u586b\u5199" + requirement.title, modifier = Modifier.fillMaxWidth(), contentDescription = requirement.title, singleLine = false, enabled = !isSubmitting.value, testTag = "task-evidence.task-evidence.input")
                        } else {
                            // In read-only mode, blank or missing draft text renders nothing.
                            val savedText = textValues.value[requirement.code]?.takeIf { it.isNotBlank() }
                            if (savedText != null) {
                                ConfiguredText(savedText, style = AppTheme.type.body, color = AppTheme.colors.textPrimary)
                            }
                        }
                    } else {
                        val files: List<TaskEvidenceImage> = uploads.value[requirement.code] ?: emptyList()
                        val fontScale = LocalDensity.current.fontScale
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), content = {
                            // Thumbnails grow with the font scale but never exceed the available width
                            val tileSize = minOf(104.dp * fontScale, maxWidth)
                            if (files.isNotEmpty()) {
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8), verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                    files.forEachIndexed({ index, file ->
                                        Box(modifier = Modifier.size(tileSize), content = {
                                            EvidenceImage(url = file.imageUrl, description = "\u5df2\u4e0a\u4f20\u6750\u6599" + " " + (index + 1) + " " + requirement.title, api = api)
                                        })
                                    })
                                }
                            }
                            if (canUpload && files.size < requirement.maxCount) {
                                AppButton(text = if (files.isEmpty()) requirement.title else "\u7ee7\u7eed\u4e0a\u4f20" + " " + requirement.title, enabled = !isSubmitting.value, modifier = Modifier.fillMaxWidth(), onClick = {
                                    uploadingCode.value = requirement.code
                                    launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
                                })
                            }
                        })
                    }
                }
            })
            if (canUpload) {
                // The label shows the processing text while busy and otherwise offers resubmission
                // when the task was RETURNED.
                RenderBlockButton(onClick = {
                    // First requirement whose text is blank or whose image count is out of range
                    val missing: TaskProgressRequirement? = progress.requirements.find({ requirement ->
                        if (requirement.kind == "TEXT") {
                            if ((textValues.value[requirement.code] ?: "").isBlank()) {
                                true
                            }
                            else {
                                false
                            }
                        } else {
                            val files: List<TaskEvidenceImage> = uploads.value[requirement.code] ?: emptyList()
                            if (files.size < requirement.minCount || files.size > requirement.maxCount) {
                                true
                            }
                            else {
                                false
                            }
                        }
                        })
                    if (missing != null) {
                        // Nothing is sent when validation fails, and the drafts stay as they are.
                        message.show("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u6216\u4e0a\u4f20\uff1a" + missing.title)
                    } else {
                        // The flag is set synchronously before the coroutine starts, so a second
                        // tap in the same frame finds the button disabled.
                        isSubmitting.value = true
                        // One submit sends every requirement; a failure keeps local state for a
                        // retry, and success refreshes so a new submission id reseeds the drafts.
                        scope.launch {
                            api?.let { SubmitEvidenceCoroutine(progress, it, enrollmentId, message, onRefresh, textValues, uploads, isSubmitting)() }
                        }
                    }
                }, label = if (isSubmitting.value) "\u5904\u7406\u4e2d\u2026"
                else if (progress.status == "RETURNED") "\u8865\u4ea4\u6750\u6599"
                else "\u63d0\u4ea4\u5168\u90e8\u6750\u6599", enabled = !isSubmitting.value, loading = isSubmitting.value)
            }
        }
    }
}
