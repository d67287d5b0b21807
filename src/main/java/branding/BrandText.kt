/*
 * Forwards brand-name replacement in text to AppConfig.replaceBrandName.
 */
package branding

import app.config.AppConfig

object BrandText {
    fun replaceBrandName(text: String): String = AppConfig.replaceBrandName(text)
}
