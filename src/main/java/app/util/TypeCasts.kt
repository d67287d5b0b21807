/*
 * Casts a value to a Kotlin class, throwing ClassCastException when the instance check fails.
 */
@file:JvmName("TypeCasts")

package app.util

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.castOrThrow(value: Any?): T {
  if (isInstance(value)) return value as T
  throw ClassCastException("Value cannot be cast to ${qualifiedName}")
}
