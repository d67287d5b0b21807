/*
 * Parses a brand style JSON, checks it against a shared catalog, and then serves page data models,
 * color maps and resolved component styles from it. loadFromAssets must run first, because it sets
 * catalog and DEFAULT and parse reads catalog. If parse runs before that, the unset lateinit
 * throws inside runCatching and parse returns null. withPageAndPrefix creates views of the same
 * data for other page/prefix pairs. These views share the parsed sections and one StyleCache, so
 * derived sheets and component style JSONs are reused across them, while each view keeps its own
 * page model cache.
 */
package app.model

import android.content.res.AssetManager
import android.util.LruCache
import branding.BrandText
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.model.TemplateValidator.flattenNodes

/**
 * sectionsByPage is built eagerly from every page's sections when the root instance is
 * constructed. Derived instances receive the existing map, so sections are parsed only once.
 */
class BrandStyle(
    private val json: JSONObject,
    val page: String = "_base",
    val prefix: String = "",
    private val sectionsByPage: Map<String, List<UiNode>> =
        json.getJSONObject("pages").let { pages ->
            pages.keys().asSequence().associateWith { key ->
                TemplateValidator.parseNodes(pages.getJSONObject(key).getJSONArray("sections"), json.getJSONObject("library"))
            }
        },
    private val styleCache: StyleCache = StyleCache(),
) {
    // The JvmName keeps the property getter from clashing on the JVM with the explicit
    // getPageState() function.
    @get:JvmName("currentPageState")
    val pageState: JsonWrapper by lazy { ThemeValidator.toThemeSettings(this) }
    // Cache of page models for this instance only, keyed by page key. getPageModel synchronizes on
    // this map.
    private val pageCache = mutableMapOf<String, JsonWrapper>()
    val tabs: List<String> = json.getJSONArray("tabs").let { array -> List(array.length()) { array.getString(it) } }
    // Always reads the "home" page, whatever page this view is on. Each settings object is copied
    // through a string round trip before key and instance_id are added, so the node's own settings
    // are left unchanged.
    val nodes: List<MenuBlock> by lazy {
        nodesForPage("home").flattenNodes().filter { it.type.startsWith("home.") }.map { node ->
            MenuBlock(JSONObject(node.settings.json.toString()).put("key", node.key).put("instance_id", node.path))
        }.toList()
    }
    // Both modes are built together on first access, then read by colorsFor.
    val colorsByMode: Map<Boolean, Map<String, String>> by lazy { mapOf(false to buildColors(false), true to buildColors(true)) }

    // One cache is shared by a root style and all views derived from it. Callers synchronize on
    // the StyleCache instance around reads and writes of both maps.
    class StyleCache {
        val sheets = LruCache<Pair<String, String>, BrandStyle>(128)
        /**
         * Entries are returned as-is by getStyle, so a caller that mutates a returned JSONObject
         * changes what later calls get.
         */
        val styleJsons = LruCache<StyleKey, JSONObject>(256)
    }

    // Page and prefix are part of the key because buildComponentStyle resolves styles through
    // both. States are stored as a bitmask so equal sets give equal keys.
    data class StyleKey(
        val page: String,
        val prefix: String,
        val kind: String,
        val slot: String,
        val variant: String,
        val states: Int,
        val dark: Boolean,
    )

    // Returns false when the current page has no entry in the catalog.
    fun isHeaderSlot(slot: String) = catalog.getJSONObject("pages").optJSONObject(page)?.optString("header_slot") == slot
    fun withPrefix(path: String) = withPageAndPrefix(prefix = path)
    // A null argument keeps the current value. When the pair matches this view, the method returns
    // this; otherwise it reuses or creates a cached sheet. For example, on page "home" with an
    // empty prefix, withPrefix("a.b") returns the sheet keyed ("home", "a.b").
    fun withPageAndPrefix(page: String? = null, prefix: String? = null) =
        (page ?: this.page).let { nextPage ->
            val nextPrefix = prefix ?: this.prefix
            if (nextPage == this.page && nextPrefix == this.prefix) return@let this
            // The lookup and the put happen under one lock, so two threads cannot both build and
            // store a sheet for the same pair.
            synchronized(styleCache) { styleCache.sheets.get(nextPage to nextPrefix) ?: BrandStyle(json, nextPage, nextPrefix, sectionsByPage, styleCache).also { styleCache.sheets.put(nextPage to nextPrefix, it) } }
        }

    fun getPageState() = pageState
    fun getPageJson(key: String): JSONObject = json.getJSONObject("pages").getJSONObject(key)
    // getValue throws NoSuchElementException for a page key that is absent from the style's pages.
    fun nodesForPage(page: String = this.page): List<UiNode> = sectionsByPage.getValue(page)
    fun pageStyleFor(page: PageRef): ListSettings = pageStyle(page.key)
    fun pageStyle(key: String): ListSettings = ListSettings(getPageModel(key).json)
    // Returns null when the page is missing, and throws when the page exists but has no header.
    fun getHeaderJson(key: String = page) = json.getJSONObject("pages").optJSONObject(key)?.getJSONObject("header")
    fun findNode(key: String) = nodes.firstOrNull { it.key == key }
    fun colorsFor(dark: Boolean) = colorsByMode.getValue(dark)
    // Matches on type "key.block". For example, findBlock("mine", "coupons") returns the settings
    // of the first node of type "mine.coupons" in flattened order.
    fun findBlock(key: String, block: String) = nodesForPage(key).flattenNodes().firstOrNull { it.type == "$key.$block" }?.settings

    // States that getStates does not list add no bit. buildComponentStyle also ignores them, so
    // the cache key and the built result stay consistent.
    fun getStyle(kind: String, slot: String = kind, variant: String = "", states: Set<String> = emptySet(), dark: Boolean = false): JSONObject =
        // Bit i of the mask is set when the i-th known state is active.
        ThemeValidator.getStates().foldIndexed(0) { index, mask, state -> if (state in states) mask or (1 shl index) else mask }
            .let { mask -> synchronized(styleCache) { styleCache.styleJsons.get(StyleKey(page, prefix, kind, slot, variant, mask, dark)) ?: buildComponentStyle(kind, slot, variant, states, dark).also { styleCache.styleJsons.put(StyleKey(page, prefix, kind, slot, variant, mask, dark), it) } } }

    // buildPageModel runs while the lock is held, so each key is built at most once per instance.
    fun getPageModel(key: String): JsonWrapper = synchronized(pageCache) { pageCache.getOrPut(key) { buildPageModel(key) } }

    // Walks the catalog's block list for the page and, for each field, takes the value from the
    // first matching source. Because of the has check, the first block that supplies a field name
    // wins over later blocks. Header values are written last and overwrite any field named title,
    // page_title or subtitle.
    fun buildPageModel(key: String): JsonWrapper =
        getPageJson(key).let { page ->
            val values = JSONObject()
            // findCurrentNode depends on this view's page and prefix, not on key. The current node
            // is used only when it is a block of the page being built.
            val current = findCurrentNode()?.takeIf { it.type.startsWith("$key.") }
            val blocks = catalog.getJSONObject("pages").getJSONObject(key).getJSONArray("blocks")
            val nodes = nodesForPage(key).flattenNodes().toList()
            for (i in 0 until blocks.length()) {
                val nodeKey = "$key.${blocks.getJSONObject(i).getString("key")}"
                val fields = catalog.getJSONObject("nodes").getJSONObject(nodeKey).getJSONArray("fields")
                val blockNode = nodes.firstOrNull { it.type == nodeKey }
                for (j in 0 until fields.length()) {
                    val name = fields.getJSONObject(j).getString("key")
                    // The current node overrides the block's own node only for fields it actually
                    // contains.
                    val source = current?.takeIf { it.settings.json.has(name) } ?: blockNode
                    if (!values.has(name) && source != null) values.put(name, source.settings.json.get(name))
                }
            }
            if (key == "mine") {
                // The comparison with true makes a missing block or a missing value count as
                // false.
                values.put("show_coupon", findBlock("mine", "coupons")?.readBoolean("show_coupon") == true)
                values.put("show_brand_footer", findBlock("mine", "footer")?.readBoolean("show_brand_footer") == true)
            }
            page.getJSONObject("header").let { header ->
                values.put("title", if (header.isNull("title")) catalog.getJSONObject("pages").getJSONObject(key).getString("default_title") else header.getString("title"))
                values.put("page_title", values.getString("title"))
                // Empty when the subtitle is switched off or null.
                values.put("subtitle", if (header.getBoolean("show_subtitle") && !header.isNull("subtitle")) header.getString("subtitle") else "")
            }
            JsonWrapper(values)
        }

    // Returns "_base" when no page's route matches.
    fun findPageKeyByRoute(route: String) = catalog.getJSONObject("pages").let { pages -> pages.keys().asSequence().firstOrNull { pages.getJSONObject(it).getString("route") == route } ?: "_base" }
    fun getRoute(key: String): String = catalog.getJSONObject("pages").getJSONObject(key).getString("route")

    // The "_base" page never has a current node. Otherwise the result is the first flattened node
    // whose path equals prefix.
    fun findCurrentNode(): UiNode? = if (page == "_base") null else nodesForPage().flattenNodes().firstOrNull { it.path == prefix }
    fun buildColors(dark: Boolean) = json.getJSONObject("colors").getJSONObject(if (dark) "dark" else "light").let { colors -> colors.keys().asSequence().associateWith { colors.getString(it) } }
    fun buildSemantic(dark: Boolean) = json.getJSONObject("semantic").getJSONObject(if (dark) "dark" else "light").let { colors -> colors.keys().asSequence().associateWith { colors.getString(it) } }

    // Resolves the style through a chain of lookups. For example, with page styles present, prefix
    // "p", slot "title", kind "text" and variant "big", it tries "p.title:big", then "p.text:big",
    // then "text:big" on the page, then "text:big" under "_base". It throws if even that last
    // lookup fails.
    fun buildComponentStyle(kind: String, slot: String, variant: String, states: Set<String>, dark: Boolean): JSONObject {
        val catalogStyles = json.getJSONObject("component_styles")
        val pageStyles = catalogStyles.optJSONObject(page)
        val suffix = if (variant.isEmpty()) "" else ":$variant"
        val style = pageStyles?.optJSONObject((if (prefix.isEmpty()) slot else "$prefix.$slot") + suffix)
            ?: pageStyles?.optJSONObject("$prefix.$kind$suffix")
            ?: pageStyles?.optJSONObject("$kind$suffix")
            ?: catalogStyles.getJSONObject("_base").getJSONObject("$kind$suffix")
        val mode = if (dark) "dark" else "light"
        // Copied through a string so the state patches below do not alter the parsed style JSON.
        val result = JSONObject(style.getJSONObject("normal").getJSONObject(mode).toString())
        val custom = linkedSetOf<String>()
        style.optJSONArray("custom_fields")?.let { array -> for (i in 0 until array.length()) custom.add(array.getString(i)) }
        val text = linkedSetOf<String>()
        style.optJSONArray("text_fields")?.let { array -> for (i in 0 until array.length()) text.add(array.getString(i)) }
        // State patches are applied in the order getStates lists them, not the caller's set order,
        // so the later state's values land on top. The linked sets keep field names in first-seen
        // order without duplicates.
        ThemeValidator.getStates().filter { it in states }.forEach { state ->
            style.getJSONObject("states").optJSONObject(state)?.let { result.mergePatch(it.getJSONObject(mode)) }
            style.optJSONObject("state_custom_fields")?.optJSONArray(state)?.let { array -> for (i in 0 until array.length()) custom.add(array.getString(i)) }
            style.optJSONObject("state_text_fields")?.optJSONArray(state)?.let { array -> for (i in 0 until array.length()) text.add(array.getString(i)) }
        }
        // The collected field names travel inside the result under the _text_fields and
        // _custom_fields keys.
        return result.put("_text_fields", JSONArray(text.toList())).put("_custom_fields", JSONArray(custom.toList()))
    }

    // The same page data under the names the screens read it by.
    fun section(key: String): JsonWrapper = getPageModel(key)
    fun page(key: String): JsonWrapper = getPageModel(key)
    fun pageModel(key: String): JsonWrapper = getPageModel(key)
    fun pageConfig(key: String): JsonWrapper = getPageModel(key)
    fun screen(key: String): JsonWrapper = getPageModel(key)
    fun block(key: String, block: String): JsonWrapper? = findBlock(key, block)
    fun globals(): JsonWrapper = pageState
    fun pageState(): JsonWrapper = pageState
    val tokens: JsonWrapper get() = pageState
    fun getDefaultStyle(): JsonWrapper = pageState

    companion object {
        lateinit var catalog: JSONObject
            private set
        lateinit var DEFAULT: BrandStyle
            private set

        fun defaultStyle(): BrandStyle = DEFAULT
        fun fromText(raw: String): BrandStyle? = parseOrNull(raw)
        fun fromJson(json: JSONObject?): BrandStyle? = parseStrict(json)

        /**
         * Only the raw text parse can throw here, since parse catches its own failures.
         */
        fun parseOrNull(raw: String): BrandStyle? =
            try {
                parse(JSONObject(raw), false)
            } catch (e: JSONException) {
                null
            }

        fun parseStrict(json: JSONObject?): BrandStyle? = parse(json, true)

        /**
         * Any failed require, missing key or wrong JSON type becomes a null result. In strict mode
         * the input is copied, so later edits to the caller's object do not reach the style.
         */
        fun parse(json: JSONObject?, strict: Boolean): BrandStyle? =
            runCatching {
                requireNotNull(json)
                // The top-level keys must match exactly, with none missing and no extras.
                require(keysOf(json) == setOf("schema", "version", "colors", "components", "component_styles", "pages", "tabs", "library", "semantic"))
                // The is Int checks reject values such as 5.0 or "5", even though getInt would
                // accept them.
                require(json["schema"] is Int && json.getInt("schema") == 5 && json["version"] is Int && json.getInt("version") >= 0)
                // All catalog color groups are flattened into one field list, so each mode must
                // define exactly those keys.
                val colorFields = JSONArray()
                val groups = catalog.getJSONArray("colors")
                for (i in 0 until groups.length()) {
                    val fields = groups.getJSONObject(i).getJSONArray("fields")
                    for (j in 0 until fields.length()) colorFields.put(fields.getJSONObject(j))
                }
                val semantic = json.getJSONObject("semantic")
                require(keysOf(semantic) == setOf("light", "dark"))
                val colors = json.getJSONObject("colors")
                require(keysOf(colors) == setOf("light", "dark"))
                listOf("light", "dark").forEach { mode ->
                    validateFields(colors.getJSONObject(mode), colorFields)
                    val values = json.getJSONObject("semantic").getJSONObject(mode)
                    val keys = keysOf(values)
                    // Each mode must have exactly these four semantic keys, and each value must be
                    // a six-digit hex color with a leading #.
                    require(keys == setOf("reward", "success", "warning", "danger") && keys.all { Regex("#[0-9A-Fa-f]{6}").matches(values.getString(it)) })
                }
                ThemeValidator.validateCatalog(json, catalog)
                StyleRules.validate(json, catalog)
                // Requires 2 to 5 distinct tab names, all taken from the catalog's names,
                // including both "home" and "mine".
                validateTabs(json.getJSONArray("tabs"), keysOf(catalog.getJSONObject("names")), setOf("home", "mine"), 2, 5)
                BrandStyle(if (strict) JSONObject(json.toString()) else json)
            }.getOrNull()

        fun keysOf(json: JSONObject): Set<String> = json.keys().asSequence().toSet()

        /**
         * Each value is checked against its field's type. For example, with min 0, max 10 and step
         * 2, the values 4 and 4.0 pass, while 5 and 12 fail. Text must be non-blank, within max
         * code points, and free of control characters and DEL. An unknown type always fails.
         */
        fun validateFields(values: JSONObject, fields: JSONArray, extra: Set<String> = emptySet()) {
            val keys = (0 until fields.length()).map { fields.getJSONObject(it).getString("key") }.toSet()
            require(keysOf(values) == keys + extra)
            for (i in 0 until fields.length()) {
                val field = fields.getJSONObject(i)
                val value = values[field.getString("key")]
                val ok = when (field.getString("type")) {
                    "boolean" -> value is Boolean
                    "number" -> (value as? Number)?.toDouble()?.let { it.isFinite() && it % 1.0 == 0.0 && it >= field.getDouble("min") && it <= field.getDouble("max") && (it - field.getDouble("min")) % field.getDouble("step") == 0.0 } == true
                    "color" -> value is String && Regex("#[0-9A-Fa-f]{6}").matches(value)
                    "choice" -> field.getJSONArray("choices").let { choices -> (0 until choices.length()).any { valuesEqual(value, choices.getJSONArray(it).get(0)) } }
                    "text" -> (value as? String)?.let { text -> !text.isBlank() && text.codePointCount(0, text.length) <= field.getInt("max") && text.none { it < ' ' || it == '\u007f' } } == true
                    else -> false
                }
                require(ok)
            }
        }

        /**
         * JSON null and Kotlin null are treated as equal, and numbers are compared as doubles, so
         * 1 matches 1.0. Any other pair must have the same class and be equal.
         */
        fun valuesEqual(left: Any?, right: Any?): Boolean = when {
            left == JSONObject.NULL || left == null -> right == JSONObject.NULL || right == null
            left is Number && right is Number -> left.toDouble() == right.toDouble()
            else -> left.javaClass == right?.javaClass && left == right
        }

        fun validateTabs(values: JSONArray, all: Set<String>, pinned: Set<String>, min: Int, max: Int) {
            val tabs = List(values.length()) { values.get(it) }
            require(tabs.all { it is String && it in all } && tabs.toSet().size == tabs.size && tabs.containsAll(pinned) && tabs.size in min..max)
        }

        /**
         * The catalog must be assigned before the defaults are parsed, because parse reads it. The
         * brand name is substituted into both texts before parsing. If the defaults are invalid or
         * missing, the method throws instead of leaving DEFAULT unset.
         */
        fun loadFromAssets(assets: AssetManager) {
            catalog = JSONObject(assets.open("brand-style-catalog.json").bufferedReader().use { BrandText.replaceBrandName(it.readText()) })
            LockedUiConstraints.shared.load(catalog)
            DEFAULT = parseOrNull(assets.open("brand-style-defaults.json").bufferedReader().use { BrandText.replaceBrandName(it.readText()) })
                ?: throw IllegalArgumentException("随包品牌风格资源不合法")
        }
    }
}
