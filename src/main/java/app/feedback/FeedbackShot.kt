package app.feedback

import android.net.Uri

/** A feedback screenshot with its local [uri], [path] and upload state. */
data class FeedbackShot(
    val id: String,
    val uri: Uri? = null,
    val path: String? = null,
    val uploading: Boolean = false,
    val failed: Boolean = false
)
