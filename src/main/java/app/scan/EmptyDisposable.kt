/*
 * Gives an effect a disposal result that releases nothing when it ends.
 */
package app.scan

import androidx.compose.runtime.DisposableEffectResult

// No-op dispose.
class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
