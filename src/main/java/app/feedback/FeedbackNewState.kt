/*
 * Immutable form state for creating a feedback ticket, plus checks derived from it. validate
 * reports only the first problem, in a fixed order: category, then content length, then
 * screenshots. isReadyToSubmit decides whether submit runs validation at all.
 */
package app.feedback

import app.model.FeedbackCategory
import app.model.FeedbackTicketDetail

data class FeedbackNewState(
    val loadingCategories: Boolean = true,
    val categories: List<FeedbackCategory> = emptyList(),
    val selectedCode: String? = null,
    val content: String = "",
    /** 每次校验未通过时 +1 */
    val validationAttempt: Int = 0,
    /** 本次校验错误，null 表示通过 */
    val validationError: String? = null,
    /** 本次校验错误指向的字段：category / content / images */
    val validationField: String? = null,
    val shots: List<FeedbackShot> = emptyList(),
    val submitting: Boolean = false,
    val error: String? = null,
    val created: FeedbackTicketDetail? = null
) {
    /**
     * Length is counted after trimming, so "  abc  " counts as 3 and fails the 10-character
     * minimum.
     */
    val contentLength: Int get() = content.trim().length

    /** 分类加载中、提交中或有图还在上传时禁止提交 */
    val isReadyToSubmit: Boolean get() = !loadingCategories && !submitting && shots.none { it.uploading }

    fun validate(): FeedbackValidation? = when {
        categories.none { it.code == selectedCode } -> FeedbackValidation("category", "请选择可用的问题分类")
        contentLength < FeedbackViewModel.MIN_CONTENT -> FeedbackValidation("content", "请至少填写 ${FeedbackViewModel.MIN_CONTENT} 字，描述具体问题")
        contentLength > FeedbackViewModel.MAX_CONTENT -> FeedbackValidation("content", "内容超过 ${FeedbackViewModel.MAX_CONTENT} 字，请精简后提交")
        // A shot that is still uploading also has no path, but submit never reaches validate while
        // any shot is uploading.
        shots.any { it.failed || it.path == null } -> FeedbackValidation("images", "截图上传失败，请重试或移除后再提交")
        else -> null
    }

    companion object {
        const val MAX_ATTACHMENTS = FeedbackViewModel.MAX_ATTACHMENTS
    }
}
