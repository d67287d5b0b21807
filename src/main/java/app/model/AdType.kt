package app.model

/** 广告类型；[code] 是服务端 ad_type 的取值。 */
enum class AdType(val code: String) {
    REWARD("reward"),
    NATIVE("native"),
    INTERSTITIAL("interstitial"),
    SPLASH("splash"),
    BANNER("banner");

    companion object {
        /** Unknown or missing codes give null; case is ignored. */
        fun fromCode(code: String?): AdType? = entries.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) }
    }
}

