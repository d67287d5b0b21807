/*
 * Renders an enrollment form from a list of field definitions and checks the same draft before
 * submission. The draft is JSON object text keyed by each field's code. TaskEnrollmentForm reads
 * values from it and, on every edit, reports a whole new draft string through onChange, so the
 * caller must store that string and pass it back in before the edit shows. validateAndCollect
 * takes the same fields and draft and throws IllegalArgumentException with a user-facing message
 * at the first invalid entry. Otherwise it returns code/value pairs in field order.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import app.auth.TaskApi
import app.model.TaskEnrollmentField
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.AppCheckbox
import app.ui.components.AppButton
import app.ui.components.AppSelectField
import app.ui.components.AppTextArea
import app.ui.components.AppTextField
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun TaskEnrollmentForm(
    fields: List<TaskEnrollmentField>,
    draft: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    prefills: Map<String, String> = emptyMap(),
    api: TaskApi? = null,
    enrollmentId: String = "",
    uploadEnabled: Boolean = false,
    versionId: String? = null,
) {
    // Parsed on each recomposition from the current draft; org.json throws JSONException here if
    // draft is not a JSON object.
    val values = JSONObject(draft)
    // Writes one field into a fresh copy of the draft JSON and reports the result.
    fun updateField(key: String, value: Any?) {
        // put returns the same JSONObject, so the chain serializes the draft with just this key
        // replaced; other keys pass through untouched.
        onChange(JSONObject(draft).put(key, value).toString())
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
        horizontalAlignment = Alignment.Start
    ) {
        fields.forEach { field ->
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Both the required/optional suffix and the title go into the label that the input
                // widgets show.
                val suffix = if (field.required) "（必填）" else "（选填）"
                val label = field.title + suffix
                // Any privacy value other than "NORMAL" gets the purpose and retention note above
                // the input.
                if (field.privacy != "NORMAL") {
                    ConfiguredText(
                        text = "用途：${field.purpose}；保留 ${field.retentionDays} 天；完整资料需单独授权查看。",
                        style = AppTheme.type.body,
                        color = AppTheme.colors.secondaryText
                    )
                    Spacer(modifier = Modifier.height(Dimens.spacing4))
                }
                when (field.kind) {
                    "SELECT" -> {
                        // Keyed on field.code, so if a different field lands in this slot after
                        // the list changes, the open flag starts closed again.
                        val menuExpanded = remember(field.code) { mutableStateOf(false) }
                        Box(contentAlignment = Alignment.TopStart) {
                            AppSelectField(
                                label = label,
                                value = values.optString(field.code),
                                enabled = enabled,
                                placeholder = "请选择",
                                error = prefills[field.code],
                                testTag = "task-enrollment-form.update.input",
                                onClick = { menuExpanded.value = true }
                            )
                            DropdownMenu(
                                expanded = menuExpanded.value && enabled,
                                onDismissRequest = { menuExpanded.value = false }
                            ) {
                                field.options.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option) },
                                        onClick = {
                                            updateField(field.code, option)
                                            menuExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                        // Only optional fields with a non-blank choice get the clear button. It
                        // stores "", which validateAndCollect treats as blank and skips.
                        if (!field.required && !values.optString(field.code).isBlank()) {
                            AppButton("清空选择", { updateField(field.code, "") }, variant = ButtonStyle.Text, size = ButtonSize.Xs, enabled = enabled, testTag = "task-enrollment-form.update.button")
                        }
                    }
                    "MULTISELECT" -> {
                        ConfiguredText(label, style = AppTheme.type.label, color = AppTheme.colors.primaryText)
                        Spacer(modifier = Modifier.height(Dimens.spacing8))
                        field.options.forEach { option ->
                            val selected = run {
                                // A missing key or a non-array value yields null, so every box
                                // shows unchecked.
                                val array = values.optJSONArray(field.code)
                                array != null && (0 until array.length()).any { index -> array.getString(index) == option }
                            }
                            AppCheckbox(
                                checked = selected,
                                onCheckedChange = { next ->
                                    if (enabled) {
                                        // Rebuilt from the current values, not from the checkbox
                                        // state, so the stored array stays the source of truth.
                                        val current = values.optJSONArray(field.code) ?: JSONArray()
                                        val currentOptions = (0 until current.length()).map { index -> current.getString(index) }
                                        // Removing every copy of the option and then re-adding it
                                        // when checked moves a checked option to the end and
                                        // collapses duplicates. Example: ["A","B"] with B
                                        // unchecked becomes ["A"]; checking C then gives
                                        // ["A","C"].
                                        val altered = currentOptions
                                            .filter { value -> value != option }
                                            .toMutableList()
                                        if (next) {
                                            altered.add(option)
                                        }
                                        updateField(field.code, JSONArray(altered))
                                    }
                                },
                                text = option,
                                enabled = enabled
                            )
                        }
                    }
                    "IMAGE" -> {
                        // With no stored array, an empty JSONArray is passed, so the image field
                        // starts with no ids.
                        TaskEnrollmentImageField(
                            field = field,
                            ids = values.optJSONArray(field.code) ?: JSONArray(),
                            api = api,
                            taskId = enrollmentId,
                            required = enabled && uploadEnabled,
                            mimeType = versionId,
                            onChange = { nextArray -> updateField(field.code, nextArray) }
                        )
                    }
                    "TEXTAREA" -> {
                        AppTextArea(
                            value = values.optString(field.code),
                            onValueChange = { next -> updateField(field.code, next.take(2000)) },
                            placeholder = "",
                            minLines = 3,
                            maxLines = 8,
                            label = label,
                            enabled = enabled,
                            error = prefills[field.code],
                            testTag = "task-enrollment-form.update.input-2"
                        )
                    }
                    else -> {
                        // Every kind not matched above, including NUMBER, uses a single text
                        // field. NUMBER only switches the keyboard to decimal; the typed text is
                        // stored as a string and parsed later by validateAndCollect.
                        AppTextField(
                            value = values.optString(field.code),
                            onValueChange = { next -> updateField(field.code, next.take(2000)) },
                            placeholder = "",
                            label = label,
                            keyboardType = if (field.kind == "NUMBER") KeyboardType.Decimal else KeyboardType.Text,
                            enabled = enabled,
                            error = prefills[field.code],
                            singleLine = field.kind != "TEXTAREA",
                            testTag = "task-enrollment-form.update.input-3"
                        )
                    }
                }
                // Other kinds pass the prefills text to their input's error slot; IMAGE shows none. MULTISELECT shows its text here, below the checkboxes.
                if (field.kind == "MULTISELECT") {
                    prefills[field.code]?.let { error ->
                        Spacer(modifier = Modifier.height(Dimens.spacing4))
                        ConfiguredText(error, style = AppTheme.type.body, color = AppTheme.colors.errorText)
                    }
                }
                // A blank or whitespace-only instruction shows nothing.
                if (!field.instruction.isBlank()) {
                    Spacer(modifier = Modifier.height(Dimens.spacing4))
                    ConfiguredText(field.instruction, style = AppTheme.type.body, color = AppTheme.colors.secondaryText)
                }
            }
        }
    }
}

/**
 * Checks fields in list order and stops at the first failure. Optional blank fields are left out
 * of the result, so the output can be shorter than fields.
 */
fun validateAndCollect(fields: List<TaskEnrollmentField>, draft: String): JSONArray {
    val values = JSONObject(draft)
    val output = JSONArray()
    fields.forEach { field ->
        val value = values.opt(field.code)
        // Strings are trimmed, so " x " is checked and submitted as "x". Numbers, arrays and other
        // values pass through as stored.
        var normalized: Any? = when (value) {
            is String -> value.trim()
            else -> value
        }
        // Blank means a missing key, JSON null, an empty or whitespace-only string, or an empty
        // array. A non-empty array prints as "[...]", so it is never blank by the string test.
        val isBlank = value == null || value == JSONObject.NULL || normalized.toString().isBlank() || (value is JSONArray && value.length() == 0)
        if (field.required && isBlank) {
            throw IllegalArgumentException("请填写${field.title}")
        }
        if (isBlank) {
            return@forEach
        }
        if (field.kind == "NUMBER") {
            // Numbers are submitted as parsed values, not as the typed text.
            val number = normalized.toString().toDoubleOrNull()
            // Example: " 12.5 " trims to "12.5" and is submitted as the double 12.5; "abc" parses
            // to null and fails below.
            normalized = number
            // A null from a failed parse takes the ?: true branch. "1e400" parses to Infinity and
            // also fails.
            if (number?.let { it.isInfinite() || it.isNaN() } ?: true) {
                throw IllegalArgumentException("${field.title}需填写有效数字")
            }
        }
        // The stored value must be a string that matches one of the options exactly. Numbers and
        // arrays are rejected even when their text matches.
        if (field.kind == "SELECT" && (normalized !is String || !field.options.contains(normalized))) {
            throw IllegalArgumentException("${field.title}的选项不合法")
        }
        if (field.kind == "MULTISELECT") {
            val array = value as? JSONArray ?: throw IllegalArgumentException("${field.title}的选项不合法")
            val selected = (0 until array.length()).map { index -> array.optString(index) }
            // Any repeated option fails, so ["A","A"] is rejected even though A is allowed.
            val allowedAndUnique = selected.distinct().size == selected.size && (selected.isEmpty() || selected.all { option -> field.options.contains(option) })
            if (!allowedAndUnique) {
                throw IllegalArgumentException("${field.title}的选项不合法")
            }
        }
        // The value must be an array with 1 to 6 entries; 7 entries or a plain string fails.
        if (field.kind == "IMAGE" && !(value is JSONArray && value.length() in 1..6)) {
            throw IllegalArgumentException("${field.title}需提交1～6张图片")
        }
        // Each entry is {"code": ..., "value": ...}, holding the trimmed, parsed or original
        // value.
        output.put(JSONObject().put("code", field.code).put("value", normalized))
    }
    return output
}
