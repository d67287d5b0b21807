package com.ad.app

import android.app.Application
import android.content.ComponentCallbacks2
import app.bootstrap.ActivityTracker
import app.bootstrap.CrashGuard
import app.bootstrap.SdkHost
import g.a_2
import g.h_2
import g.i_2
import image.AvatarDecoder
import app.model.BrandStyle

class AdApp : Application(), i_2 {
    lateinit var container: SdkHost

    override fun a(): h_2 = AvatarDecoder.create(this)

    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        BrandStyle.loadFromAssets(assets)
        registerActivityLifecycleCallbacks(ActivityTracker)
        // Activities read this lateinit field, and Application.onCreate finishes before any
        // activity is created, so it is set by the time they do.
        container = SdkHost(this)
    }

    // Drops the in-memory image cache once the UI is hidden or memory gets tighter.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            a_2.a(this).d()?.clear()
        }
    }
}
