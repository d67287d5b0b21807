/*
 * Sets up process-wide state at startup: crash handling, the brand style from assets, activity
 * tracking, and then the SdkHost container that activities read through container. It also serves
 * Coil's image loader and clears its memory cache under memory pressure.
 */
package com.ad.app

import android.app.Application
import android.content.ComponentCallbacks2
import app.bootstrap.ActivityTracker
import app.bootstrap.CrashGuard
import app.bootstrap.SdkHost
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import app.model.BrandStyle

class AdApp : Application(), ImageLoaderFactory {
    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: SdkHost

    override fun newImageLoader(): ImageLoader = ImageLoader(this)

    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        BrandStyle.loadFromAssets(assets)
        registerActivityLifecycleCallbacks(ActivityTracker)
        container = SdkHost(this)
    }

    // Drops the in-memory image cache once the UI is hidden or memory gets tighter.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Coil.imageLoader(this).memoryCache?.clear()
        }
    }
}
