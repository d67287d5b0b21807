package image

import app.config.AppConfig

/** Image addresses as the article page loads them: relative paths resolved against the backend. */
object ImageUrls {
    fun resolve(url: String?): String? = AppConfig.resolveUrl(url)
}
