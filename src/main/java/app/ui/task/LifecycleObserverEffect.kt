/*
 * Disposal handle for a DisposableEffect: when the effect leaves composition or restarts, it
 * detaches the given observer from the owner's lifecycle.
 */
package app.ui.task

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
