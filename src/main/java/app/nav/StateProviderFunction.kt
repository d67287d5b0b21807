/*
 * Turns a Compose State into a BrandStyle provider, calling sessionOf anew on each invocation.
 */
package app.nav

import androidx.compose.runtime.State
import app.model.BrandStyle

class StateProviderFunction(private val state: State<*>) :
    (() -> BrandStyle) {
    override fun invoke(): BrandStyle {
        return WechatLoginRoute.sessionOf(state)
    }
}
