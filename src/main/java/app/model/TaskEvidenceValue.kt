/*
 * One evidence entry keyed by code, holding optional text and its images.
 */
package app.model

data class TaskEvidenceValue(
    val code: String,
    val text: String?,
    val images: List<TaskEvidenceImage>,
)
