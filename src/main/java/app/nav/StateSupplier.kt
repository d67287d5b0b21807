package app.nav

import androidx.compose.runtime.State
import app.model.BrandStyle

/**
 * Re-reads the state on every call; nothing is cached here.
 */
class StateSupplier(private val state: State<BrandStyle?>) : () -> BrandStyle? {
    override fun invoke(): BrandStyle? = state.value
}
