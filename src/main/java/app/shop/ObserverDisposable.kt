/*
 * Removes a lifecycle observer from its owner when the Compose effect holding this result is
 * disposed.
 */
package app.shop

internal class ObserverDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
