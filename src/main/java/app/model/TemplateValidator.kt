/*
 * Checks a JSON template against a JSON catalog, and turns template node arrays into TemplateNode
 * trees. validateTemplate first checks every entry in the library's presets and shared sections,
 * then every page. validateNodes walks nodes depth-first and recurses both into children and into
 * referenced shared entries. Along the way it records each node's type in an occurrences list,
 * which the page-level checks use for required counts, instance limits and fixed order. Each
 * failed rule throws IllegalArgumentException through require, and a missing or wrongly typed key
 * throws from the org.json getters.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

object TemplateValidator {

    // Depth-first walk: each node is followed by all of its descendants.
    fun List<TemplateNode>.flattenNodes(): Sequence<TemplateNode> =
        asSequence().flatMap { sequenceOf(it) + it.children.flattenNodes() }

    /**
     * The member extension above also compiles to a method taking a single List, so this distinct
     * JVM name keeps the two signatures from clashing.
     */
    @JvmName("flattenNodeList")
    fun flattenNodes(nodes: List<TemplateNode>): Sequence<TemplateNode> = nodes.flattenNodes()

    fun resolveNodes(nodes: JSONArray, library: JSONObject): List<TemplateNode> = parseNodes(nodes, library)

    /**
     * Each node's path is its parent's path, a slash, and its id, so node hero inside main gets
     * "main/hero". A shared_ref node ignores its own children array and takes the library entry's
     * nodes as children under its own path.
     */
    fun parseNodes(nodes: JSONArray, library: JSONObject, prefix: String = ""): List<TemplateNode> {
        val length = nodes.length()
        val result = ArrayList<TemplateNode>(length)
        for (i in 0 until length) {
            val node = nodes.getJSONObject(i)
            val path = prefix + node.getString("id")
            // A shared reference takes its children from the referenced library entry.
            val children = if (node.getString("type") == "shared_ref") {
                library.getJSONObject("shared").getJSONObject(node.getJSONObject("settings").getString("ref"))
                    .getJSONArray("nodes")
            } else {
                node.getJSONArray("children")
            }
            result.add(TemplateNode(node.getString("id"), node.getString("type"),
                NodeSettings(node.getJSONObject("settings")), node.getJSONObject("styles"),
                parseNodes(children, library, "$path/"), path))
        }
        return result
    }

    /**
     * Library entries are checked with a null page, so page-only rules are skipped for them. A
     * shared entry starts with its own key on the reference stack, which rejects any chain that
     * leads back to that entry.
     */
    fun validateTemplate(json: JSONObject, catalog: JSONObject) {
        val lib = json.getJSONObject("library")
        require(lib.keysOf() == setOf("presets", "shared"))
        val nodeTypes = catalog.getJSONObject("nodes"); val limits = catalog.getJSONObject("tree_limits")
        // The name must be a letter followed by at most 79 letters, digits, underscores or
        // hyphens, so 1 to 80 characters in all.
        val nameRe = Regex("[A-Za-z][A-Za-z0-9_-]{0,79}")
        listOf("presets", "shared").forEach { section ->
            val obj = lib.getJSONObject(section)
            require(obj.length() <= limits.getInt("max_library_entries"))
            obj.keys().forEach { key ->
                require(nameRe.matches(key))
                val e = obj.getJSONObject(key)
                require(e.keysOf() == setOf("name", "nodes") && !e.getString("name").isBlank() && e.getString("name").length <= 80)
                // A shared entry may not reference itself.
                validateNodes(limits, nameRe, nodeTypes, lib, catalog, e.getJSONArray("nodes"), null, 1,
                    if (section == "shared") setOf(key) else emptySet(), mutableSetOf(), intArrayOf(0), mutableListOf())
            }
        }
        val pages = json.getJSONObject("pages")
        // Each page gets a fresh id set and node counter, so ids must be unique and nodes are
        // counted within one page.
        pages.keys().forEach { page ->
            val occurrences = mutableListOf<String>()
            validateNodes(limits, nameRe, nodeTypes, lib, catalog, pages.getJSONObject(page).getJSONArray("sections"),
                page, 1, emptySet(), mutableSetOf(), intArrayOf(0), occurrences)
            val pc = catalog.getJSONObject("pages").getJSONObject(page)
            val required = pc.getJSONArray("required_nodes")
            for (i in 0 until required.length()) {
                val type = required.getString(i)
                // Every required type must occur exactly once, counting nodes reached through
                // shared references.
                require(occurrences.count { it == type } == 1)
            }
            occurrences.groupingBy { it }.eachCount().forEach { (type, count) ->
                val max = nodeTypes.getJSONObject(type).getInt("max_instances")
                // A max_instances of 0 means the type has no limit.
                require(max == 0 || count <= max)
            }
            // Fixed nodes that are present must appear in the catalog's order.
            val fixedNodes = pc.getJSONArray("fixed_nodes")
            val fixed = List(fixedNodes.length()) { fixedNodes.getString(it) }
            // With fixed [header, footer] and occurrences [footer, text, header], the two filtered
            // lists are [header, footer] and [footer, header], so the check fails. A fixed type
            // that appears twice also fails, because the list lengths differ.
            require(fixed.filter { it in occurrences } == occurrences.filter { it in fixed })
            if (page == "article") {
                val body = parseNodes(pages.getJSONObject(page).getJSONArray("sections"), lib)
                    .flattenNodes().first { it.type == "article.body" }
                // With font_size 16 the line height must be at least 22.4, so 23 passes. first
                // throws if the page has no article.body node.
                require(body.settings.readInt("line_height") >= body.settings.readInt("font_size") * 1.4)
            }
        }
    }

    /**
     * depth starts at 1 and grows by one per nesting level, including each shared expansion. stack
     * holds the shared keys currently being expanded. hidden carries an ancestor's invisibility
     * down the tree.
     */
    private fun validateNodes(lim: JSONObject, id: Regex, catalog: JSONObject, lib: JSONObject, whole: JSONObject,
        nodes: JSONArray, page: String?, depth: Int, stack: Set<String>, ids: MutableSet<String>, state: IntArray,
        occurrences: MutableList<String>, hidden: Boolean = false) {
        require(depth <= lim.getInt("max_depth"))
        for (i in 0 until nodes.length()) {
            // state[0] counts every node visited for the current page or library entry.
            require(state[0]++ < lim.getInt("max_page_nodes"))
            val node = nodes.getJSONObject(i)
            require(node.keysOf() == setOf("id", "type", "settings", "styles", "children"))
            val nodeId = node.getString("id")
            require(id.matches(nodeId) && ids.add(nodeId))
            val type = node.getString("type")
            require(catalog.has(type))
            val def = catalog.getJSONObject(type); val settings = node.getJSONObject("settings")
            validateSettings(settings, def.getJSONArray("fields"))
            val pages = def.getJSONArray("pages")
            require(page == null || List(pages.length()) { pages.getString(it) }.let { "*" in it || page in it })
            // A node is hidden if its own visible setting is false or any ancestor, including a
            // shared_ref, is hidden.
            val nodeHidden = hidden || settings.opt("visible") == false
            // On a page, a node whose type is marked required must not be hidden.
            require(page == null || !def.getBoolean("required") || !nodeHidden)
            val styles = node.getJSONObject("styles")
            require(styles.keysOf().all { it in setOf("components", "slots") } &&
                (styles.optJSONObject("slots")?.length() ?: 0) == 0)
            val children = node.getJSONArray("children")
            require(def.getBoolean("container") || children.length() == 0)
            occurrences.add(type)
            if (type == "shared_ref") {
                val ref = settings.getString("ref")
                require(ref !in stack && lib.getJSONObject("shared").has(ref) && children.length() == 0)
                // The expanded entry gets its own empty id set, so its ids are checked only
                // against each other, while the node counter and occurrences stay shared with the
                // page.
                validateNodes(lim, id, catalog, lib, whole, lib.getJSONObject("shared").getJSONObject(ref).getJSONArray("nodes"),
                    page, depth + 1, stack + ref, mutableSetOf(), state, occurrences, nodeHidden)
            }
            if (type == "image") {
                val source = settings.getString("source")
                // An empty source passes; otherwise the path must start with /media/.
                require(source.isEmpty() || Regex("/media/[A-Za-z0-9_./%-]+").matches(source))
            }
            if (type == "button" && page != null) {
                val target = settings.getString("target")
                if (settings.getString("action") == "page") {
                    val pages = whole.getJSONObject("pages")
                    // A page action must target an existing page other than splash whose route
                    // contains no '{'.
                    require(pages.has(target) && target != "splash" && '{' !in pages.getJSONObject(target).getString("route"))
                } else {
                    // Any other action must name one of the current page's listed actions.
                    val actions = whole.getJSONObject("pages").getJSONObject(page).getJSONArray("actions")
                    require((0 until actions.length()).any { actions.getString(it) == target })
                }
            }
            if (children.length() > 0) validateNodes(lim, id, catalog, lib, whole, children, page, depth + 1, stack,
                ids, state, occurrences, nodeHidden)
        }
    }

    private fun JSONObject.keysOf() = keys().asSequence().toSet()

    /**
     * The settings keys must match the field keys exactly, with none missing and none extra. A
     * null value is allowed only when the field is nullable.
     */
    fun validateSettings(s: JSONObject, fields: JSONArray) {
        require(s.keysOf() == (0 until fields.length()).map { fields.getJSONObject(it).getString("key") }.toSet())
        for (i in 0 until fields.length()) {
            val f = fields.getJSONObject(i); val v = s.get(f.getString("key"))
            if (v == JSONObject.NULL && f.optBoolean("nullable")) continue
            // Each choice is an array whose first element is the stored value.
            fun choice() = (0 until f.getJSONArray("choices").length()).any { f.getJSONArray("choices").getJSONArray(it).get(0) == v }
            val ok = when (f.getString("type")) {
                "choice" -> choice()
                "number" -> v is Number && v.toDouble().isFinite() && v.toDouble() % 1.0 == 0.0 && v.toDouble() >= f.getDouble("min") && v.toDouble() <= f.getDouble("max") && (v.toDouble() - f.getDouble("min")) % f.getDouble("step") == 0.0
                "boolean" -> v is Boolean
                "color" -> v is String && Regex("#[0-9a-fA-F]{6}").matches(v)
                "text" -> v is String && (v.isNotBlank() || f.optBoolean("empty")) && v.codePointCount(0, v.length) <= f.getInt("max") && v.none { it < ' ' || it == '\u007F' }
                "strings" -> v is JSONArray && (0 until v.length()).map { v.getString(it) }.let { items ->
                    items.distinct().size == items.size &&
                        (items.isEmpty() || items.all { item -> val choices = f.getJSONArray("choices"); (0 until choices.length()).any { choices.getString(it) == item } })
                }
                else -> false
            }
            require(ok)
        }
    }
}
