/*
 * Builds route strings by joining a fixed prefix, a slash and the given id; for example,
 * articleRoute("42") returns "article/42".
 */
package app.nav

/**
 * 路由組裝器。
 * 負責將 (模組前綴, ID) 組裝為具體的 Route 字串。
 */
object RouteBuilder {
    fun articleRoute(id: String) = "article/$id"
    fun bannerRoute(id: String) = "banner/$id"
    fun enrollmentRoute(id: String) = "enrollment/$id"
    /**
     * The only route with two prefix segments: familyMemberRoute("7") gives "family/member/7".
     */
    fun familyMemberRoute(id: String) = "family/member/$id"
    fun feedbackRoute(id: String) = "feedback/$id"
    fun messageRoute(id: String) = "message/$id"
    fun shopOrderRoute(orderNo: String) = "shopOrder/$orderNo"
    fun shopProductRoute(id: String) = "shopProduct/$id"
    fun taskRoute(id: String) = "task/$id"
}
