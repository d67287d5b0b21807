/*
 * Builds Handlers, asynchronous on request, and wraps them as f through e. The top-level a eagerly
 * wraps an async main-looper Handler and holds null if that setup throws.
 */
@file:JvmName("g_2")

package y5

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

public fun Handler.b(name: String? = null): f =
    e(this, name)

/**
 * With async false this returns a plain Handler; from API 28 it calls Handler.createAsync by
 * reflection.
 */
fun Looper.a(async: Boolean): Handler {
    if (!async) return Handler(this)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this) as Handler
    }
    // Older releases only expose the async flag through a hidden constructor.
    val ctor = try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType,
        )
    } catch (ignored: NoSuchMethodException) {
        // If the hidden constructor is absent, this falls back to a synchronous Handler rather
        // than throwing.
        return Handler(this)
    }
    return ctor.newInstance(this, null, true)
}

@Volatile
private var choreographer: Choreographer? = null

/**
 * Set once when the file's class loads; any Throwable, including reflection errors, leaves this
 * null.
 */
@JvmField
val a: f? =
    try {
        e(Looper.getMainLooper().a(async = true))
    } catch (ignored: Throwable) {
        null
    }
