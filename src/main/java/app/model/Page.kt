/*
 * Generic page of results parsed from JSON with an item parser the caller supplies, plus the
 * filter options listed for the page. Counts missing from the JSON fall back to values derived
 * from the item count and the page number. The filter keys back matchesFilterKey and filterKeys.
 */
package app.model

import org.json.JSONObject

/** 通用分页结构 */
data class Page<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val filters: List<ListFilter>,
) {
    companion object {
        fun <T> parseObject(json: JSONObject?, itemParser: (JSONObject) -> T): Page<T> = parse(json, itemParser)
        fun <T> fromJson(json: JSONObject?, itemParser: (JSONObject) -> T): Page<T> = parse(json, itemParser)
        /**
         * Example: 5 items and no count fields give total and pageSize of 5 and totalPages equal
         * to page, so hasMorePages returns false.
         */
        fun <T> parse(json: JSONObject?, itemParser: (JSONObject) -> T): Page<T> {
            val items = JsonUtils.optJsonObjectList(json, "items").map(itemParser)
            val page = JsonUtils.optIntOrDefault(json, "page", 1)
            val filters = JsonUtils.optJsonObjectList(json, "filters").map {
                // getString throws JSONException when a filter has no key, and the label falls
                // back to the key.
                ListFilter(it.getString("key"), it.optString("label", it.getString("key")))
            }
            return Page(
                items = items,
                total = JsonUtils.optIntOrDefault(json, "total", items.size),
                page = page,
                pageSize = JsonUtils.optIntOrDefault(json, "page_size", items.size),
                totalPages = JsonUtils.optIntOrDefault(json, "total_pages", page),
                filters = filters
            )
        }
    }

    /** 返回 true 表示指定过滤 key 可被当前分页结果接受，传 null 表示不额外过滤。 */
    fun matchesFilterKey(key: String?): Boolean {
        return key == null || key in filterKeys
    }

    /** 当前分页结果暴露的过滤 key，只来自 filters 字段。 */
    val filterKeys: Set<String>
        get() = filters.map { it.key }.toSet()

    fun hasMorePages(): Boolean = page < totalPages

    val categories: List<ListFilter> get() = filters
}
