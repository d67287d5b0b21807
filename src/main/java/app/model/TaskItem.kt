/*
 * Models a task listing parsed from JSON and derives the Chinese labels the UI shows for it.
 * fromJson, or its alias parse, maps snake_case keys onto the constructor and fills defaults for
 * absent values. It also reads the nested acceptance, enrollment and type_config objects and hands
 * nested items to the other models' fromJson. statusLabel, admissionLabel and resolveAction then
 * work only on the parsed fields.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optInteger
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optJsonObjectList
import org.json.JSONObject

data class TaskItem(
    val id: String,
    val title: String,
    val description: String?,
    val rewardMode: String,
    val rewardAmount: Int,
    val rewardMaxAmount: Int?,
    val enrollStartAt: String?,
    val enrollEndAt: String?,
    val pinned: Boolean,
    val enrollState: String,
    val enrollment: MyEnrollment?,
    val providerLandingUrl: String?,
    val requirements: List<RequirementItem>,
    val enrollmentForm: List<FormField>,
    val acceptanceMode: String,
    val versionId: String?,
    val admissionMode: String,
    val taskType: String,
    val typeConfig: Map<String, String>,
    val reviewHours: Int?,
    val issueDeadline: String?,
    val taskTypeName: String,
    val platform: String,
    val participationPolicy: String,
    val typeSummary: List<Pair<String, String>>,
    val acceptanceStandard: String,
    /**
     * 报名要求摘要，由 enrollment 配置在本地拼成一段文字。
     */
    val signupRequirements: String,
    val issueId: String?,
    val canApply: Boolean,
) {
    /**
     * Only the exact value DIRECT counts as direct claim; any other mode, including an empty one,
     * shows the signup-review label.
     */
    val admissionLabel: String
        get() = if (admissionMode == "DIRECT") "直接领取" else "报名审核"

    /**
     * An unknown or empty enrollState falls to the generic not-available label. enrolled and
     * available are further split by enrollment status and admissionMode; for example, available
     * with DIRECT gives 可领取.
     */
    val statusLabel: String
        get() = when (enrollState) {
            "not_published" -> "已下架"
            "not_started" -> "未开始"
            "finished" -> "已结束"
            "full" -> "名额已满"
            "enrolled" -> if (enrollment?.status == "PENDING_REVIEW") "待报名审核" else "资格有效"
            "rejected" -> "未通过"
            "rewarded" -> "已发奖"
            "available" -> if (admissionMode == "DIRECT") "可领取" else "可报名"
            else -> "暂不可报名"
        }

    /**
     * The action comes from typeConfig and is null when the key is absent or was null in the JSON.
     */
    fun resolveAction(): String = taskLabel(taskType, typeConfig["action"])

    companion object {
        fun parse(json: JSONObject): TaskItem = fromJson(json)
        // Defaults when keys are absent: a blank or missing reward_mode gives FIXED, a missing
        // acceptance mode gives MANUAL, admission_mode gives DIRECT and can_enroll gives false. A
        // review_hours of 0 or a missing one becomes null. type_config keys whose value is JSON
        // null are dropped. The same enrollment object feeds both enrollmentForm and
        // signupRequirements.
        fun fromJson(json: JSONObject): TaskItem = TaskItem(
            id = json.optStringValue("id").orEmpty(),
            title = json.optStringValue("title").orEmpty(),
            description = json.optNonBlankString("description"),
            rewardMode = json.optStringValue("reward_mode")?.takeUnless(String::isBlank) ?: "FIXED",
            rewardAmount = json.optIntOrDefault("reward_amount", 0),
            rewardMaxAmount = json.optInteger("reward_max_amount"),
            enrollStartAt = json.optNonBlankString("enroll_start_at"),
            enrollEndAt = json.optNonBlankString("enroll_end_at"),
            pinned = json.optBooleanOrDefault("pinned", false),
            enrollState = json.optStringValue("enroll_state").orEmpty(),
            enrollment = json.optJsonObjectOrNull("my_enrollment")?.let { MyEnrollment.fromJson(it) },
            providerLandingUrl = json.optNonBlankString("execution_url"),
            requirements = json.optJsonObjectList("requirements").map { RequirementItem.fromJson(it) },
            enrollmentForm = json.optJSONObject("enrollment")
                .optJsonObjectList("fields")
                .map { FormField.fromJson(it) },
            acceptanceMode = json.optJSONObject("acceptance")?.optString("mode", "MANUAL") ?: "MANUAL",
            versionId = json.optNonBlankString("version_id"),
            admissionMode = json.optString("admission_mode", "DIRECT"),
            taskType = json.optString("task_type"),
            typeConfig = json.optJSONObject("type_config")?.let { cfg ->
                cfg.keys().asSequence().filter { !cfg.isNull(it) }.associateWith { cfg.getString(it) }
            }.orEmpty(),
            reviewHours = json.optJSONObject("acceptance")?.optInt("review_hours")?.takeIf { it > 0 },
            issueDeadline = json.optNonBlankString("issue_deadline"),
            taskTypeName = json.optString("task_type_name"),
            platform = json.optString("platform"),
            participationPolicy = json.optString("participation_policy"),
            typeSummary = json.optJsonObjectList("type_summary")
                .map { it.optString("label") to it.optString("value") },
            acceptanceStandard = json.optJSONObject("acceptance")?.optString("standard").orEmpty(),
            signupRequirements = buildRequirementSummary(json.optJSONObject("enrollment")),
            issueId = json.optNonBlankString("issue_id"),
            canApply = json.optBoolean("can_enroll", false),
        )

        /** 把报名要求拼成一行文字，各项以「 · 」分隔。 */
        fun buildRequirementSummary(enrollment: JSONObject?): String = buildList {
            // This item is added unconditionally, so the summary is never empty, even for a null
            // enrollment; for example, require_realname true and minimum_level 3 yield 需微信登录 ·
            // 需实名认证 · 等级至少 3.
            add("需微信登录")
            if (enrollment?.optBoolean("require_realname") == true) add("需实名认证")
            enrollment.optInteger("minimum_level")?.let { add("等级至少 $it") }
            // A missing or empty group_ids array adds nothing; any non-empty array adds one item
            // regardless of its contents.
            if ((enrollment?.optJSONArray("group_ids")?.length() ?: 0) > 0) add("仅指定客户分组")
        }.joinToString(" · ")
    }
}
