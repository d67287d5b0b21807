/*
 * One submission of task evidence, with its version, review status, optional reason and an overdue
 * flag.
 */
package app.model

data class TaskEvidenceSubmission(
    val id: String,
    val version: Int,
    val status: String,
    val reason: String?,
    val evidence: List<TaskEvidenceValue>,
    val reviewOverdue: Boolean,
)
