/*
 * Arbitrates between one full-screen ad lease, one inline visibility lease and a pending claim,
 * with every change made under the gate's monitor. A claim and the active lease exclude each
 * other. A visibility lease cannot open while the active lease is held, but the active lease can
 * open over an existing visibility lease. Opening the active lease hides the inline ad through its
 * callback, and closing it shows the ad again. visibleFlow is true while the active lease is held.
 * Callers release leases and claims by calling close().
 */
package reward

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class RewardGate {
    /**
     * Its onRelease callback is reused to hide the inline ad (false) and re-show it (true) around
     * the active lease.
     */
    private var visibilityLease: GateLease? = null
    private var activeLease: GateLease? = null
    private var claim: GateClaim? = null

    private val visibleState = MutableStateFlow(false)
    val visibleFlow = visibleState.asStateFlow()

    @Synchronized
    fun startClaim(): GateClaim? {
        // Returns null while the active lease or another claim is held.
        if (activeLease == null && claim == null) {
            return GateClaim().also { claim = it }
        }
        return null
    }

    @Synchronized
    fun openActiveLease(): GateLease? {
        if (activeLease == null && claim == null) {
            val lease = GateLease(primary = true)
            activeLease = lease
            visibilityLease?.onRelease?.invoke(false)
            visibleState.value = true
            return lease
        }
        return null
    }

    @Synchronized
    fun openVisibilityLease(visibility: (Boolean) -> Unit): GateLease? {
        // The callback is told true at once, inside the lock.
        if (visibilityLease == null && activeLease == null) {
            val lease = GateLease(primary = false, onRelease = visibility)
            visibilityLease = lease
            visibility(true)
            return lease
        }
        return null
    }

    /** A display lease for an inline ad; its visibility callback is told when a full-screen ad covers it. */
    fun tryAcquire(visibility: (Boolean) -> Unit): GateLease? = openVisibilityLease(visibility)

    inner class GateClaim : AutoCloseable {
        override fun close() {
            synchronized(this@RewardGate) {
                // The identity check stops a late second close on an old claim from clearing a
                // newer claim.
                if (claim === this) {
                    claim = null
                }
            }
        }
    }

    inner class GateLease(
        private val primary: Boolean,
        val onRelease: ((Boolean) -> Unit)? = null
    ) : AutoCloseable {
        private var closed = false

        override fun close() {
            synchronized(this@RewardGate) {
                // The closed flag makes every close after the first a no-op.
                if (closed) return
                closed = true
                // Releasing the primary lease re-shows any inline ad and turns visibleFlow back to
                // false.
                if (primary && activeLease === this) {
                    activeLease = null
                    visibilityLease?.onRelease?.invoke(true)
                    visibleState.value = false
                } else if (visibilityLease === this) {
                    visibilityLease = null
                    onRelease?.invoke(false)
                }
            }
        }
    }
}
