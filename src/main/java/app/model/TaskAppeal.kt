package app.model

/**
 * 任务异议。
 */
data class TaskAppeal(
    val id: String,
    val status: String,
    val reason: String,
    val resolution: String?,
)
