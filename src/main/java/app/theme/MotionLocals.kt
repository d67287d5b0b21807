package app.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provide true or false to force the result of Motion.animationsEnabled for everything below
 * the provider. Because the local is static, changing the value recomposes the whole subtree.
 */
val LocalAnimationsOverride: ProvidableCompositionLocal<Boolean?> = staticCompositionLocalOf { defaultAnimationsOverride() }

// null means no override: the system animation setting decides.
fun defaultAnimationsOverride(): Boolean? = null
