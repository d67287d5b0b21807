/*
 * Attaches a secondary throwable to a primary one through a reflective method looked up once, and
 * supplies FallbackProvider as the default delegate; subclasses may override both.
 */
package support.suppression

import java.lang.reflect.Method
import support.provider.FallbackProvider
import support.provider.Provider

/** 负责把副异常关联回主异常 */
internal abstract class ThrowableSuppressor {
    /** 通过反射添加 suppressed 异常，找不到该方法时不做任何事 */
    open fun addSuppressedSafely(cause: Throwable, suppressed: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, suppressed)
    }

    /** 创建默认实现 */
    open fun createDelegate(): Provider = FallbackProvider()

    object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            // Only a method taking exactly one Throwable parameter matches.
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            // Matched by name alone among Throwable's public methods.
            it.name == "getSuppressed"
        }
    }
}
