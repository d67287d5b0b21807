/*
 * Builds an enrollment detail from a possibly null JSON object. Task facts come from the nested
 * definition object, and paid rewards are summed into rewardedAmount. The JsonHelper extensions
 * are called on nullable receivers, and the form, answers and review reason are always left empty.
 * The status label is taken from a MyEnrollment built from the same status, reason and paid
 * amount.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optInteger
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optJsonObjectList
import org.json.JSONObject

/** 我的报名详情：任务信息、收据列表、进度。 */
data class EnrollmentDetail(
    val id: String,
    val taskId: String,
    val taskTitle: String,
    val taskDescription: String?,
    val status: String,
    val rejectReason: String?,
    val rewardAmount: Int,
    val rewardMaxAmount: Int?,
    val rewardedAmount: Int?,
    val executeDeadline: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val receipts: List<EnrollmentReceipt>,
    val progress: TaskProgress?,
    val enrollmentForm: List<Any>,
    val enrollmentAnswers: Map<String, Any>,
    val enrollmentReviewReason: String?,
    val acceptanceMode: String,
    val admissionMode: String,
) {
    /**
     * Recomputed on every access from only id, status, rejectReason and rewardedAmount. The paid
     * sum, not the definition's rewardAmount, is what MyEnrollment receives as its reward amount.
     */
    val statusLabel: String get() = MyEnrollment(
        id = id, status = status, rejectReason = rejectReason, rewardAmount = rewardedAmount,
    ).statusLabel

    companion object {
        fun fromJson(json: JSONObject?): EnrollmentDetail {
            // Only rewards whose status is exactly PAID count, so an empty or missing rewards list
            // still yields 0.
            val paidRewards = json.optJsonObjectList("rewards")
                .filter { it.optString("status") == "PAID" }
            // optInt treats a missing paid_amount as 0. For example, rewards of 30 PAID and 50
            // PENDING sum to 30.
            val paidAmount = paidRewards.sumOf { it.optInt("paid_amount") }
            // rewardAmount falls back to 0 while rewardMaxAmount stays nullable. progress is null
            // only when json itself is null. acceptanceMode and admissionMode fall back to MANUAL
            // and DIRECT both when definition or acceptance is absent and when the key is missing.
            return EnrollmentDetail(
                id = json.optStringValue("id").orEmpty(),
                taskId = json.optStringValue("task_id").orEmpty(),
                taskTitle = json.optStringValue("title").orEmpty(),
                taskDescription = json?.optJSONObject("definition").optNonBlankString("description"),
                status = json.optStringValue("status").orEmpty(),
                rejectReason = json.optNonBlankString("reason"),
                rewardAmount = json?.optJSONObject("definition").optIntOrDefault("reward_amount", 0),
                rewardMaxAmount = json?.optJSONObject("definition").optInteger("reward_max_amount"),
                rewardedAmount = paidAmount,
                executeDeadline = json.optNonBlankString("deadline"),
                createdAt = json.optNonBlankString("created_at"),
                updatedAt = json.optNonBlankString("updated_at"),
                receipts = json.optJsonObjectList("receipts").map { EnrollmentReceipt.fromJson(it) },
                progress = json?.let { TaskProgress.fromJson(it) },
                enrollmentForm = emptyList(),
                enrollmentAnswers = emptyMap(),
                enrollmentReviewReason = null,
                acceptanceMode = json?.optJSONObject("definition")
                    ?.optJSONObject("acceptance")
                    ?.optString("mode", "MANUAL") ?: "MANUAL",
                admissionMode = json?.optJSONObject("definition")
                    ?.optString("admission_mode", "DIRECT") ?: "DIRECT",
            )
        }

    }
}
