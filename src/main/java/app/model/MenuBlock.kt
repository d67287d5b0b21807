package app.model

import org.json.JSONObject

/** 菜单功能区块 */
class MenuBlock(json: JSONObject) : JsonWrapper(json) {
    /**
     * Each property reads the JSON on every access; nothing is cached.
     */
    val key: String? get() = readString("key")
    val title: String? get() = readString("title")
    val isShowTitle: Boolean get() = readBoolean("show_title")
    /**
     * show_more is ignored unless the title is shown.
     */
    val isShowMore: Boolean get() = isShowTitle && readBoolean("show_more")

    /** 列数：grid 模式下 key 为 menus 时取 columns，其它 grid 为 2 列；非 grid 为 1 列 */
    val columnCount: Int
        get() = when (readString("mode")) {
            "grid" -> when (key) {
                "menus" -> readInt("columns")
                else -> 2
            }
            else -> 1
        }
}
