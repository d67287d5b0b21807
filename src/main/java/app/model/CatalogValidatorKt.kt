/*
 * Checks a page template against a catalog and throws on the first rule it breaks, returning
 * nothing on success. For each page it checks the exact key sets of the page, header, back and
 * menu objects, text limits, icon and action names, and back and menu targets. It collects
 * target-mode back links into a graph and hands off to validateTemplate. Only after that does it
 * reject back chains that loop.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Failures surface as IllegalArgumentException from require, IllegalStateException from error for
 * an unknown menu type, or JSONException from the get calls when a key is missing or has the wrong
 * type.
 */
internal fun validateAgainstCatalog(template: JSONObject, catalog: JSONObject) {
    val templatePages = template.getJSONObject("pages")
    val catalogPages = catalog.getJSONObject("pages")
    // Both sides must name exactly the same pages, so every later catalogPages lookup by a
    // template key succeeds.
    require(templatePages.keySet() == catalogPages.keySet())
    val backGraph = mutableMapOf<String, String>()
    for (pageKey in templatePages.keySet()) {
        val templatePage = templatePages.getJSONObject(pageKey)
        val catalogPage = catalogPages.getJSONObject(pageKey)
        require(templatePage.keySet() == listOf("header", "sections", "styles").toSet())
        val header = templatePage.getJSONObject("header")
        require(header.keySet() == listOf("visible", "title", "subtitle", "show_subtitle", "back", "menus").toSet())
        require(header.get("visible") is Boolean && header.get("show_subtitle") is Boolean)
        // Here allowEmpty admits only null or JSON null; an empty title "" still fails because it
        // is blank, while the subtitle below also accepts "" or spaces.
        require(header.get("title").isPlainText(80, allowEmpty = true))
        require(header.get("subtitle").isPlainText(80, allowEmpty = true, allowBlank = true))
        val back = header.getJSONObject("back")
        require(back.keySet() == listOf("mode", "target").toSet() && back.getString("mode") in listOf("history", "target"))
        val target = back.getString("target")
        // The back target must be a real catalog page other than splash, and its route must hold
        // no "{" placeholder.
        require(catalogPages.has(target) && target != "splash" && "{" !in catalogPages.getJSONObject(target).getString("route"))
        // A page may name itself as back target only when it is home in history mode.
        require(target != pageKey || (pageKey == "home" && back.getString("mode") == "history"))
        if (back.getString("mode") == "target") {
            // Only target-mode links enter the graph, so a history-mode page ends any chain.
            backGraph[pageKey] = target
        }
        if (!header.isNull("menus")) {
            val menus = header.getJSONArray("menus")
            val menuKeys = mutableSetOf<String>()
            for (index in 0 until menus.length()) {
                val menu = menus.getJSONObject(index)
                require(menu.keySet() == listOf("type", "target", "label", "icon").toSet())
                require(menu.get("label").isPlainText(12))
                require(menu.getString("icon") in catalog.getJSONArray("icons").stringList())
                val menuTarget = menu.getString("target")
                val menuType = menu.getString("type")
                // Type and target together must be unique per header; two "page:home" menus fail,
                // but a page and an action with the same target do not.
                require(menuKeys.add("$menuType:$menuTarget"))
                when (menuType) {
                    "page" -> require(
                        catalogPages.has(menuTarget) &&
                            menuTarget !in listOf(pageKey, "splash") &&
                            "{" !in catalogPages.getJSONObject(menuTarget).getString("route"),
                    )

                    "action" -> require(menuTarget in catalogPage.getJSONArray("actions").stringList())
                    else -> error("Unknown menu type")
                }
            }
        }
    }
    validateTemplate(template, catalog)
    // 沿 back 目标链前进，不允许成环
    for (pageId in backGraph.keys) {
        val visited = mutableSetOf<String>()
        var current = pageId
        while (current in backGraph) {
            // Each page has one outgoing link, so seeing a page twice means a loop; with a→b and
            // b→a, the walk from a fails when it reaches a again.
            require(visited.add(current))
            current = backGraph.getValue(current)
        }
    }
}

/**
 * Key order is dropped, so the set comparisons above ignore field order.
 */
internal fun JSONObject.keySet(): Set<String> = keys().asSequence().toSet()

internal fun JSONArray.stringList(): List<String> = List(length()) { getString(it) }

// 纯文本：限制码点数，且不含控制字符
internal fun Any?.isPlainText(maxLength: Int, allowEmpty: Boolean = false, allowBlank: Boolean = false): Boolean {
    // Null and JSON null pass only when allowEmpty is set; otherwise they fail the String check
    // below.
    if ((this == null || this == JSONObject.NULL) && allowEmpty) {
        return true
    }
    if (this !is String || allowBlank.not() && this.isBlank()) {
        return false
    }
    // Counts code points, so an emoji made of a surrogate pair counts once toward maxLength.
    if (this.codePointCount(0, this.length) > maxLength) {
        return false
    }
    // Tests each UTF-16 char, rejecting everything below 0x20, including tab and newline, and DEL.
    return this.all { code -> code.code >= 0x20 && code.code != 0x7f }
}
