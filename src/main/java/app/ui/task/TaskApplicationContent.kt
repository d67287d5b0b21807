/*
 * Renders the enrollment-data screen for one task: navigation bar, title, notices, the task's
 * form, a consent checkbox and a submit button. The form text is held by the caller as `draft` and
 * flows back through onChange, while this composable keeps only the consent flag and per-item
 * error messages. Submitting checks every form item against the draft and calls onSubmit with the
 * collected JSONArray only when none fails.
 */
package app.ui.task

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.auth.TaskApi
import app.model.TaskItem
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppNavBar
import app.ui.components.AppCheckbox
import app.ui.components.ConfiguredText
import app.ui.components.NoticeBar
import app.ui.components.AppBlockButton
import app.ui.components.ScrollColumn
import org.json.JSONArray

/** 报名资料填写表单内容 */
@Composable
fun TaskApplicationContent(
    task: TaskItem,
    draft: String,
    onChange: (String) -> Unit,
    submitting: Boolean,
    onBack: () -> Unit,
    onSubmit: (JSONArray) -> Unit,
    api: TaskApi? = null,
) {
    // Keyed on task id and version, so consent resets whenever another task or version is shown.
    val agreeSubs = remember(task.id, task.versionId) { mutableStateOf(false) }
    // Maps an item code to its error message, and an empty map means nothing is flagged. It uses
    // the same keys as the consent flag, so errors from one version never carry over to another.
    var fieldErrors by remember(task.id, task.versionId) { mutableStateOf(emptyMap<String, String>()) }
    Column(modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding()) {
        AppNavBar(
            title = "报名资料",
            onBack = onBack,
            testTag = "task-application-content.task-application-content.header",
        )
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.dimens.spacing16Third,
                end = AppTheme.dimens.spacing18Alt,
            ),
        ) {
            ConfiguredText(task.title, style = AppTheme.type.body, color = AppTheme.colors.onSurface)
            Spacer(Modifier.height(Dimens.sectionGap))
            val signupRequirements = task.signupRequirements
            // A blank requirements string, including one holding only spaces, falls back to the
            // fixed login notice.
            NoticeBar(
                text = if (signupRequirements.isBlank()) "需微信登录" else signupRequirements,
            )
            Spacer(Modifier.height(Dimens.sectionGap))
            NoticeBar(text = "提交后等待报名资格审核，通过后可领取开放批次。")
            Spacer(Modifier.height(Dimens.sectionGap))
            // A task with no form items skips the form, so submitting then depends only on
            // consent.
            if (task.enrollmentForm.isNotEmpty()) {
                TaskEnrollmentForm(
                    fields = task.enrollmentForm,
                    draft = draft,
                    onChange = { text ->
                        onChange(text)
                        fieldErrors = emptyMap()
                    },
                    enabled = !submitting,
                    prefills = fieldErrors,
                    api = api,
                    enrollmentId = task.id,
                    uploadEnabled = agreeSubs.value,
                    versionId = task.versionId,
                )
                Spacer(Modifier.height(Dimens.sectionGap))
            }
            AppCheckbox(
                checked = agreeSubs.value,
                onCheckedChange = { checked -> agreeSubs.value = checked },
                text = "我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。",
                enabled = !submitting,
            )
            Spacer(Modifier.height(Dimens.sectionGap))
            // The button is disabled while submitting or without consent, so the click handler
            // never runs in those states.
            AppBlockButton(
                text = if (submitting) "提交中…" else "提交报名",
                onClick = {
                    val errors = mutableMapOf<String, String>()
                    task.enrollmentForm.forEach { item ->
                        try {
                            // Checking one item at a time reports every failing item at once,
                            // instead of stopping at the first exception.
                            validateAndCollect(listOf(item), draft)
                        } catch (e: IllegalArgumentException) {
                            // For example, two invalid items give two entries keyed by their
                            // codes, and a null message gets the generic prompt.
                            errors[item.code] = e.message ?: "请检查此项资料"
                        }
                    }
                    fieldErrors = errors
                    if (fieldErrors.isEmpty()) {
                        // Runs over the whole form again to build the payload once each item has
                        // passed on its own.
                        onSubmit(validateAndCollect(task.enrollmentForm, draft))
                    }
                },
                enabled = !submitting && agreeSubs.value,
                loading = submitting,
            )
        }
    }
}
