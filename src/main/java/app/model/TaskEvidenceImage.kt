/*
 * Pairs an image id with its reference, exposes them again as id and url, and bases equality and
 * hashing on those two values.
 */
package app.model

/**
 * 任务证据图片。
 */
class TaskEvidenceImage(
    val imageId: String,
    val reference: String,
) {
    /**
     * These getters read imageId and reference directly, so both names always agree.
     */
    val id: String get() = imageId
    val url: String get() = reference

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is TaskEvidenceImage -> false
            id != other.id -> false
            url != other.url -> false
            else -> true
        }

    override fun hashCode(): Int = id.hashCode() * 31 + url.hashCode()

    override fun toString(): String = "TaskEvidenceImage(id=$id, url=$url)"
}
