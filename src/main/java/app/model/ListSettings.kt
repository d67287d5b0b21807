/*
 * Getters reread the wrapped JSON on each access; viewMode is 2 when mode is grid, else 1.
 */
package app.model

import org.json.JSONObject

class ListSettings(json: JSONObject) : JsonWrapper(json) {
    val viewMode: Int get() = if (readString("mode") == "grid") 2 else 1
    val pageSize: Int get() = readInt("page_size")
    val sort: String get() = readString("sort")
    val subtitle: String get() = readString("subtitle")
    val title: String get() = readString("title")
}
