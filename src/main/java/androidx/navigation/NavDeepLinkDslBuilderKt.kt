package androidx.navigation

import androidx.annotation.RestrictTo
import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * Construct a new [NavDeepLink]
 *
 * @see [NavDeepLinkDslBuilder]
 *
 * Sample usage:
 * ```
 * navDeepLink {
 *     uriPattern = "www.example.com/{id}"
 * }
 * ```
 *
 * @param deepLinkBuilder the builder used to construct the deep link
 */
public fun navDeepLink(
    deepLinkBuilder: NavDeepLinkDslBuilder.() -> Unit,
): NavDeepLink {
    // Each call gets a fresh builder, so settings from one lambda never carry into another link.
    return NavDeepLinkDslBuilder().apply(deepLinkBuilder).build()
}

/**
 * Construct a new [NavDeepLink]
 *
 * @see [NavDeepLinkDslBuilder]
 *
 * @param T              The route class whose arguments are appended to [basePath]
 * @param basePath       The base uri path the deep link is built from
 * @param typeMap        Mapping of destination arguments' [KType] to their [NavType]
 * @param deepLinkBuilder the builder used to construct the deep link
 */
public inline fun <reified T : Any> navDeepLink(
    basePath: String,
    typeMap: Map<KType, NavType<*>> = emptyMap(),
    noinline deepLinkBuilder: NavDeepLinkDslBuilder.() -> Unit = {},
): NavDeepLink = navDeepLink(basePath, T::class, typeMap, deepLinkBuilder)

/**
 * Construct a new [NavDeepLink] for the given [route] class.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun <T : Any> navDeepLink(
    basePath: String,
    route: KClass<T>,
    typeMap: Map<KType, NavType<*>>,
    deepLinkBuilder: NavDeepLinkDslBuilder.() -> Unit,
): NavDeepLink {
    // basePath, route and typeMap seed the builder first; the lambda then runs on that seeded
    // builder, and build() sees both.
    return NavDeepLinkDslBuilder(basePath, route, typeMap).apply(deepLinkBuilder).build()
}
