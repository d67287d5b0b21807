package app.bootstrap

import android.app.Application
import android.util.Log

/** Logs an uncaught exception before the previous handler (the platform's) ends the process. */
object CrashGuard {
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("crash", "未捕获异常 (${app.packageName}, ${thread.name})", error)
            previous?.uncaughtException(thread, error)
        }
    }
}
