package app.config

import java.util.Properties

/**
 * Build settings of the app (base URL, channel, version, brand text), read once from
 * app/config/app.properties, which ships with the main code. baseUrl is a var so tests can point
 * the app at the port of the backend stand-in they started.
 */
object AppConfig {
    private val props = Properties().apply {
        AppConfig::class.java.getResourceAsStream("/app/config/app.properties")?.use { load(it.reader(Charsets.UTF_8)) }
    }

    val instance: AppConfig get() = this
    val current: AppConfig get() = this

    var baseUrl: String = props.getProperty("base_url", "http://127.0.0.1:8080").trimEnd('/')
    val channel: String = props.getProperty("channel", "official")
    val versionCode: Int = props.getProperty("version_code", "1").toInt()
    val versionName: String = props.getProperty("version_name", "1.0.0")
    @get:JvmName("debugEnabled")
    val isDebug: Boolean = props.getProperty("debug", "false").toBoolean()
    fun isDebug(): Boolean = isDebug
    /** The name of the app's coin, shown after amounts. */
    @get:JvmName("brandNameValue")
    val brandName: String = props.getProperty("brand_name", "")
    fun getBrandName(): String = brandName
    val coinName: String get() = brandName
    val appCode: String = props.getProperty("app_code", "")
    val appSlug: String = props.getProperty("app_slug", "")
    val productId: String = props.getProperty("product_id", "")
    private val scheme: String = props.getProperty("app_scheme", "")

    fun appScheme(): String = scheme

    /** Server texts write the coin name as {brand}. */
    fun replaceBrandName(text: String): String = text.replace("{brand}", brandName)

    /**
     * A path on the backend ("/files/x.png") becomes an absolute URL under baseUrl; absolute
     * URLs pass unchanged and blank ones give null. The flag is the curation cover's: a blank
     * cover still gives null there, and the caller draws its placeholder.
     */
    fun resolveUrl(url: String?, editorialMediaPlaceholderFallback: Boolean = false): String? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("data:")) return url
        return baseUrl + (if (url.startsWith("/")) url else "/$url")
    }

    fun resolveImageUrl(url: String?): String? = resolveUrl(url)

    fun absoluteUrl(url: String?): String? = resolveUrl(url)

    /** The backend serves one size of each image, so the thumbnail is the same URL. */
    fun imageUrl(url: String?, thumbnail: Boolean): String? = resolveUrl(url)
}
