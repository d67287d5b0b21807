/*
 * Records the resumed activity through the lifecycle callbacks; the other callbacks do nothing.
 */
package app.bootstrap

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/** Keeps the activity that is in front (weakly), registered by AdApp. */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so the tracker does not keep an activity alive; once it is collected, current reads
     * null.
     */
    private var resumed: WeakReference<Activity>? = null

    val current: Activity? get() = resumed?.get()

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check: a pause from some other activity leaves the stored one in place.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
