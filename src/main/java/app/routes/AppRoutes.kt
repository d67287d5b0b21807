package app.routes

import app.nav.RouteBuilder

/** Route strings under the names the home feed builds them by; RouteBuilder is their one home. */
object AppRoutes {
    fun readingRoute(id: String): String = RouteBuilder.articleRoute(id)
    fun shopProductRoute(id: String): String = RouteBuilder.shopProductRoute(id)
    fun shopOrderRoute(id: String): String = RouteBuilder.shopOrderRoute(id)
    fun enrollmentRoute(id: String): String = RouteBuilder.enrollmentRoute(id)
    fun messageRoute(id: String): String = RouteBuilder.messageRoute(id)
    fun bannerRoute(id: String): String = RouteBuilder.bannerRoute(id)
}
