package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optInteger
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optJsonObjectList
import org.json.JSONObject

/**
 * 任务进度。
 *
 * @property title 提供的 title 字符串值。
 * @property instruction 提供的 instruction 字符串值。
 * @property status 提供的 status 字符串值。
 * @property startAt 提供的 start at 字符串值。
 * @property submitDeadline 提供的 submit deadline 字符串值。
 * @property providerResult 提供的 provider result 字符串值。
 * @property rejectReason 提供的 reject reason 字符串值。
 * @property rewardedAmount 提供的 rewarded amount 数值。
 * @property rewardAmount 提供的 reward amount 数值。
 * @property requirements 提供的 requirements 元素集合。
 * @property submissions 提供的 submissions 元素集合。
 * @property canSubmit 标记是否可以提交；为 true 表示可以提交。
 * @property reviewRequired 标记是否存在审核requires。
 * @property canAbandon 标记是否可以abandon；为 true 表示可以abandon。
 * @property canAppeal 标记是否可以appeal；为 true 表示可以appeal。
 * @property rewardStatus 提供的 reward status 字符串值。
 * @property confirmedRewardAmount 提供的 confirmed reward amount 数值。
 * @property rewardError 提供的 reward error 字符串值。
 * @property appeals 提供的 appeals 元素集合。
 * @property taskType 提供的 task type 字符串值。
 * @property interactionAction 提供的 interaction action 字符串值。
 * @property executionUrl 提供的 execution url 字符串值。
 * @property typeSummary 提供的 type summary 元素键值对。
 * @property taskDefinition 提供的 task definition 任务项。
 */
data class TaskProgress(
    val title: String,
    val instruction: String,
    val status: String,
    val startAt: String?,
    val submitDeadline: String?,
    val providerResult: String?,
    val rejectReason: String?,
    val rewardedAmount: Int?,
    val rewardAmount: Int,
    val requirements: List<TaskRequirement>,
    val submissions: List<TaskEvidenceSubmission>,
    /** 标记是否可以提交；为 true 表示可以提交。 */
    val canSubmit: Boolean,
    /** 标记是否存在审核requires。 */
    val reviewRequired: Boolean,
    /** 标记是否可以abandon；为 true 表示可以abandon。 */
    val canAbandon: Boolean,
    /** 标记是否可以appeal；为 true 表示可以appeal。 */
    val canAppeal: Boolean,
    val rewardStatus: String?,
    val confirmedRewardAmount: Int?,
    val rewardError: String?,
    val appeals: List<TaskAppeal>,
    val taskType: String,
    val interactionAction: String?,
    val executionUrl: String?,
    /** type_summary 原始字段 label/value 列表。 */
    val typeSummary: List<Pair<String, String>>,
    /** 原始定义 (含 type_config)。 */
    val taskDefinition: TaskItem?,
) {
    /** 由任务类型与交互动作得出的展示文案。 */
    val displayTypeLabel: String
        get() = taskTypeDisplayLabel(taskType, interactionAction)

    /** 状态的展示文案；执行中且需审核时显示为待平台复核。 */
    val statusLabel: String
        get() = when (status) {
            "SUBMITTED" -> "等待验收"
            "IN_PROGRESS" -> if (reviewRequired) "待平台复核" else "执行中"
            "EXPIRED" -> "已过期"
            "REJECTED" -> "未通过"
            "RETURNED" -> "待补交"
            "CANCELED" -> "已取消"
            "ABANDONED" -> "已放弃"
            "APPROVED" -> "已通过"
            else -> "待执行"
        }

    companion object {
        fun fromJson(json: JSONObject): TaskProgress = parse(json)
        /**
         * 把对应 JSON 解析为领域模型。
         */
        fun parse(json: JSONObject): TaskProgress {
            // JsonFields supplies the opt* helpers used below. Some are called on a nullable
            // receiver such as definition, so a missing definition object still parses.
            with(JsonFields) {
                val canSubmit = json.optBoolean("can_submit", false)
                val definition = json.optJSONObject("definition")
                // A missing definition gives an empty task type rather than null, because taskType
                // is non-null.
                val taskTypeCode = definition?.optString("task_type") ?: ""
                val interactionAction = definition?.optJSONObject("type_config").optNonBlankString("action")
                val executionUrl = json.optNonBlankString("execution_url")
                val taskDefinition = definition?.let { TaskItem.parse(it) }
                // Each type_summary entry becomes a label/value pair, and an absent key reads as
                // an empty string.
                val typeSummary = json.optJsonObjectList("type_summary").map { it.optString("label") to it.optString("value") }
                // These flags read as false when the key is absent.
                val reviewRequired = json.optBoolean("review_required")
                val canAbandon = json.optBoolean("can_abandon")
                val canAppeal = json.optBoolean("can_appeal")
                // Reward status, amount and error all come from the last rewards entry only. With
                // no rewards, all three stay null.
                val latestReward = json.optJsonObjectList("rewards").lastOrNull()
                val rewardStatus = latestReward?.optString("status")
                val latestRewardAmount = latestReward?.optInt("amount")
                val rewardError = latestReward?.optNonBlankString("last_error")
                // getString throws JSONException when id, status or reason is missing, so one
                // incomplete appeal fails the whole parse.
                val appeals = json.optJsonObjectList("appeals").map { appeal ->
                    TaskAppeal(
                        id = appeal.getString("id"),
                        status = appeal.getString("status"),
                        reason = appeal.getString("reason"),
                        resolution = appeal.optNonBlankString("resolution"),
                    )
                }
                // An absent status becomes PENDING, which statusLabel shows through its else
                // branch. rewardedAmount takes the first PAID reward, which need not be the last
                // entry used for confirmedRewardAmount.
                return TaskProgress(
                    title = json.optStringValue("title").orEmpty(),
                    instruction = definition?.optString("description").orEmpty(),
                    status = json.optStringValue("status") ?: "PENDING",
                    startAt = json.optNonBlankString("starts_at"),
                    submitDeadline = json.optNonBlankString("deadline"),
                    providerResult = json.optNonBlankString("provider_result"),
                    rejectReason = json.optNonBlankString("reason"),
                    rewardedAmount = json.optJsonObjectList("rewards").firstOrNull { it.optString("status") == "PAID" }
                        ?.let { it.optInteger("paid_amount") },
                    rewardAmount = definition.optIntOrDefault("reward_amount", 0),
                    requirements = json.optJsonObjectList("requirements").map {
                        // Arguments are positional: code, title, instruction, kind, example URL,
                        // then min and max counts, both defaulting to 1 when absent.
                        TaskRequirement(
                            it.optStringValue("code").orEmpty(),
                            it.optStringValue("title").orEmpty(),
                            it.optStringValue("instruction").orEmpty(),
                            it.optStringValue("kind").orEmpty(),
                            it.optNonBlankString("example_url"),
                            it.optIntOrDefault("min_count", 1),
                            it.optIntOrDefault("max_count", 1)
                        )
                    },
                    submissions = json.optJsonObjectList("submissions").map { obj ->
                        val evidences = obj.optJsonObjectList("evidence").map { eu ->
                            val imgList = eu.optJSONArray("image_ids")
                            // A missing image_ids array leaves this evidence with an empty image
                            // list.
                            val imgs = mutableListOf<TaskEvidenceImage>()
                            if (imgList != null) {
                                for (i in 0 until imgList.length()) {
                                    // The second value is the id prefixed with private:, so id a1
                                    // gives private:a1.
                                    imgs.add(TaskEvidenceImage(imgList.getString(i), "private:" + imgList.getString(i)))
                                }
                            }
                            TaskEvidenceValue(
                                eu.optStringValue("requirement_code").orEmpty(),
                                eu.optNonBlankString("text"),
                                imgs
                            )
                        }
                        // A submission without a version is treated as version 1, and
                        // review_overdue reads as false when absent.
                        TaskEvidenceSubmission(
                            id = obj.optStringValue("id").orEmpty(),
                            version = obj.optIntOrDefault("version", 1),
                            status = obj.optStringValue("status").orEmpty(),
                            reason = obj.optNonBlankString("review_reason"),
                            evidence = evidences,
                            reviewOverdue = obj.optBoolean("review_overdue")
                        )
                    },
                    canSubmit = canSubmit,
                    reviewRequired = reviewRequired,
                    canAbandon = canAbandon,
                    canAppeal = canAppeal,
                    rewardStatus = rewardStatus,
                    confirmedRewardAmount = latestRewardAmount,
                    rewardError = rewardError,
                    appeals = appeals,
                    taskType = taskTypeCode,
                    interactionAction = interactionAction,
                    executionUrl = executionUrl,
                    typeSummary = typeSummary,
                    taskDefinition = taskDefinition,
                )
            }
        }
    }
}
