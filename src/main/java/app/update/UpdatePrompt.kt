package app.update

import app.model.AppVersion

/** What the update prompt shows: the offered [version], whether it is forced,
 * and the current [phase] with download progress. */
data class UpdatePrompt(
    val version: AppVersion,
    val force: Boolean,
    val phase: UpdatePhase = UpdatePhase.READY,
    val notice: String? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
)
