package reward

import android.content.Context
import android.widget.FrameLayout

/**
 * The view an inline ad (banner, native) is put in. Releasing it runs the bound release action
 * once and then, when an ad had been put in it, the dismiss listener; a released host takes no
 * new ad. A load that failed is no dismissal, so its caller's failed state (the house ad) stays.
 */
class AdHost(context: Context) : FrameLayout(context) {
    var released = false
        private set
    private var releaseAction: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    /** False when the host is already released or holds another ad's release action. */
    fun bindRelease(action: () -> Unit): Boolean {
        if (released || releaseAction != null) return false
        releaseAction = action
        return true
    }

    fun tryAttach(action: () -> Unit): Boolean = bindRelease(action)

    fun release() {
        if (released) return
        released = true
        val showing = childCount > 0
        val action = releaseAction
        releaseAction = null
        try {
            action?.invoke()
        } finally {
            if (showing) onDismiss?.invoke()
        }
    }

    fun destroy() {
        // Leaving composition is not a dismissal, so the listener is dropped first.
        onDismiss = null
        release()
    }
}
