/*
 * Validates a theme document against a catalog, flattens a BrandStyle into a settings object, and
 * deep-merges JSON patches. validateCatalog first builds a map of field specs keyed by dotted path
 * and a set of color ids. It then walks components, pages, section trees, library entries and
 * component_styles, passing every value block to validateValueTree and every override block to
 * validateComponent. validateSections recurses through nested children. Failed checks throw
 * IllegalArgumentException, and missing required keys surface as org.json JSONException from the
 * get* calls. stateNames is the shared list of allowed states for top-level components and
 * component_styles entries.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.absoluteValue

object ThemeValidator {
    /**
     * Allowed state names for top-level components and for component_styles entries. Page, section
     * and variant overrides are checked against the catalog's per-component state list instead.
     */
    private val stateNames: List<String> = listOf("selected", "focused", "pressed", "error", "loading", "disabled")

    /**
     * Reads fixed component/group/key triples from the style and writes them under flat setting
     * names. Only one side or corner is sampled: left padding becomes card_padding and top border
     * becomes card_border_*. A missing component, group or key throws from
     * getJSONObject/getDouble.
     */
    fun toThemeSettings(style: BrandStyle): JsonWrapper {
        val settings = JSONObject()
        settings.put("page_padding", style.getStyleInt("page", "padding", "left"))
        settings.put("page_padding_right", style.getStyleInt("page", "padding", "right"))
        settings.put("page_bottom", style.getStyleInt("page", "padding", "bottom"))
        settings.put("content_top", style.getStyleInt("page", "padding", "top"))
        settings.put("section_gap", style.getStyleInt("section", "layout", "row_gap"))
        settings.put("item_column_gap", style.getStyleInt("list", "layout", "column_gap"))
        settings.put("item_gap", style.getStyleInt("list", "layout", "row_gap"))
        settings.put("card_padding", style.getStyleInt("card", "padding", "left"))
        settings.put("row_min_height", style.getStyleInt("item", "size", "min_height"))
        // Each of the six components gets "<name>_radius" from its top-left corner, e.g.
        // "card_radius" and "image_radius".
        for (component in listOf("card", "hero", "button", "input", "tag", "image")) {
            settings.put(component + "_radius", style.getStyleInt(component, "radius", "top_left"))
        }
        val cardStyle = style.componentStyle("card")
        settings.put("card_border_style", cardStyle.getJSONObject("border").getJSONObject("top").getString("style"))
        settings.put("card_border_width", cardStyle.getJSONObject("border").getJSONObject("top").getInt("width"))
        // The boolean shadow flag is mapped to the string "raised" or "none", so consumers never
        // see a boolean for card_shadow.
        settings.put("card_shadow", if (cardStyle.getJSONObject("shadow").getBoolean("enabled")) "raised" else "none")
        settings.put("divider_style", style.componentStyle("list").getJSONObject("separator").getString("style"))
        return JsonWrapper(settings)
    }

    private fun BrandStyle.componentStyle(component: String): JSONObject {
        return this.getStyle(component)
    }

    /**
     * getDouble followed by toInt truncates toward zero, so 12.9 becomes 12 and -1.5 becomes -1.
     */
    private fun BrandStyle.getStyleInt(component: String, group: String, key: String): Int {
        return this.componentStyle(component).getJSONObject(group).getDouble(key).toInt()
    }

    /**
     * Returns the shared read-only list itself, in its declared order.
     */
    fun getStates(): List<String> {
        return stateNames
    }

    /**
     * Recursively merges patch into target in place. JSON null values in the patch are skipped, so
     * they never delete keys. Object values are merged into the matching child, and any other
     * value, arrays included, replaces the target's value. Example: target {"a":{"x":1,"y":2}}
     * with patch {"a":{"y":3},"b":null} gives {"a":{"x":1,"y":3}}.
     */
    fun mergePatch(target: JSONObject, patch: JSONObject) {
        for (key in patch.keys()) {
            val value = patch.get(key)
            if (value != JSONObject.NULL) {
                if (value is JSONObject) {
                    // a background of another kind replaces the old one instead of being merged into it
                    if (key == "background") {
                        if (value.has("kind")) {
                            val kind = value.opt("kind")
                            // Example: a target background {"kind":"solid","color":…} patched with
                            // {"kind":"linear","stops":…} is reset to {} first, so the old color
                            // does not survive. If the target has no background, the kinds differ
                            // as well and an empty object is inserted.
                            if (kind != target.optJSONObject(key)?.opt("kind")) {
                                target.put(key, JSONObject())
                            }
                        }
                    }
                    // If the target holds a non-object at this key, optJSONObject yields null and
                    // the old value is replaced by a fresh object.
                    val child = target.optJSONObject(key) ?: JSONObject().also {
                        target.put(key, it)
                    }
                    this.mergePatch(child, value)
                } else {
                    target.put(key, value)
                }
            }
        }
    }

    /**
     * Runs the checks in a fixed order: components, page style overrides, page section trees,
     * library nodes, then component_styles. It returns normally only if everything passes. Nothing
     * in json or catalog is modified.
     */
    fun validateCatalog(json: JSONObject, catalog: JSONObject) {
        val styleFields = catalog.getJSONArray("style_fields")
        // Field specs keyed by their dotted path, such as "background.color". A repeated key keeps
        // the last spec.
        val fieldSpecs: Map<String, JSONObject> = (0 until styleFields.length()).associate { index ->
            val field = styleFields.getJSONObject(index)
            field.getString("key") to field
        }
        val colors = catalog.getJSONArray("colors")
        // Ids usable as "$id" color references: every field key of every color group, every
        // fixed_colors key, and the four built-in names.
        val colorIds: Set<String> = (0 until colors.length()).flatMap { index ->
            val fields = colors.getJSONObject(index).getJSONArray("fields")
            (0 until fields.length()).map { fields.getJSONObject(it).getString("key") }
        }.toSet() + catalog.getJSONObject("fixed_colors").keyNames() + setOf("reward", "success", "warning", "danger")
        val components = json.getJSONObject("components")
        // Set equality: the document must define exactly the catalog's components, none missing
        // and none extra.
        if (!(components.keyNames() == catalog.getJSONObject("components").keyNames())) {
            throw IllegalArgumentException("Failed requirement.".toString())
        }
        for (name in components.keys()) {
            val component = components.getJSONObject(name)
            // Top-level components need all three blocks, unlike overrides, which may use any
            // subset.
            if (!(component.keyNames() == setOf("normal", "states", "variants"))) {
                throw IllegalArgumentException("Failed requirement.".toString())
            }
            // validateComponent checks normal sparsely and states against the catalog. The next
            // call then requires normal to be complete.
            validateComponent(catalog, fieldSpecs, colorIds, component, name)
            validateValueTree(fieldSpecs, colorIds, component.getJSONObject("normal"), allowSparse = false)
            for (state in component.getJSONObject("states").keys()) {
                // Each state must also be in stateNames, so a top-level state has to pass both the
                // catalog list and this fixed list.
                if (!(stateNames.contains(state))) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                validateValueTree(fieldSpecs, colorIds, component.getJSONObject("states").getJSONObject(state))
            }
            // Variant names were already checked against the catalog by validateComponent above;
            // this pass only revalidates the value trees.
            for (variantName in component.getJSONObject("variants").keys()) {
                val variant = component.getJSONObject("variants").getJSONObject(variantName)
                variant.optJSONObject("normal")?.let {
                    validateValueTree(fieldSpecs, colorIds, it)
                }
                variant.optJSONObject("states")?.let { states ->
                    for (state in states.keys()) {
                        validateValueTree(fieldSpecs, colorIds, states.getJSONObject(state))
                    }
                }
            }
        }
        val pages = catalog.getJSONObject("pages")
        // Every page in the document must exist in the catalog, but catalog pages may be absent
        // from the document's pages.
        for (page in json.getJSONObject("pages").keys()) {
            if (!(pages.has(page))) {
                throw IllegalArgumentException("Failed requirement.".toString())
            }
            val styles = json.getJSONObject("pages").getJSONObject(page).getJSONObject("styles")
            // A page's styles may hold only "components" and "slots", and either may be missing.
            for (styleGroup in styles.keyNames()) {
                if (!(setOf("components", "slots").contains(styleGroup))) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
            }
            val componentStyles = styles.optJSONObject("components")
            if (componentStyles != null) {
                for (name in componentStyles.keys()) {
                    if (!(components.has(name))) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                    validateComponent(catalog, fieldSpecs, colorIds, componentStyles.getJSONObject(name), name)
                }
            }
            val slots = styles.optJSONObject("slots")
            if (slots != null) {
                for (slot in slots.keys()) {
                    // The slot must be declared on the catalog page, or getJSONObject throws. Its
                    // override is checked against the component the catalog assigns to that slot.
                    val componentEntry = pages.getJSONObject(page).getJSONObject("slots").getJSONObject(slot)
                    validateComponent(
                        catalog,
                        fieldSpecs,
                        colorIds,
                        slots.getJSONObject(slot),
                        componentEntry.getString("component")
                    )
                }
            }
        }
        for (page in json.getJSONObject("pages").keys()) {
            // Each page must carry a "sections" array. It is walked after all page style blocks
            // have passed.
            validateSections(components, catalog, fieldSpecs, colorIds, json.getJSONObject("pages").getJSONObject(page).getJSONArray("sections"))
        }
        // The library must contain both "presets" and "shared", and every entry needs a "nodes"
        // array.
        for (group in listOf("presets", "shared")) {
            val library = json.getJSONObject("library").getJSONObject(group)
            for (entry in library.keys()) {
                validateSections(components, catalog, fieldSpecs, colorIds, library.getJSONObject(entry).getJSONArray("nodes"))
            }
        }
        val root = json.getJSONObject("component_styles")
        // component_styles must have exactly one entry per catalog page plus "_base".
        if (!(root.keyNames() == pages.keyNames() + "_base")) {
            throw IllegalArgumentException("Failed requirement.".toString())
        }
        // "_base" holds every component plus every "component:variant" pair
        val baseKeys = components.keyNames().flatMap { name ->
            val variants = catalog.getJSONObject("components").getJSONObject(name).getJSONArray("variants")
            // Example: component "button" with variants ["primary","ghost"] yields "button",
            // "button:primary" and "button:ghost".
            listOf(name) + variants.toStringSet().map { name + ":" + it }
        }.toSet()
        if (!(root.getJSONObject("_base").keyNames() == baseKeys)) {
            throw IllegalArgumentException("Failed requirement.".toString())
        }
        for (page in root.keys()) {
            if (!(page == "_base" || pages.has(page))) {
                throw IllegalArgumentException("Failed requirement.".toString())
            }
            for (styleKey in root.getJSONObject(page).keys()) {
                // The part before ':' names a component under "_base". On a page it names a slot
                // directly or has the form "path.name".
                var component = styleKey.substringBefore(':')
                if (page != "_base") {
                    if (!pages.getJSONObject(page).getJSONObject("slots").has(component)) {
                        // Example "hero.title": "title" resolves through the page's slots if it is
                        // a slot, otherwise it must itself be a component id. Inside also,
                        // component still holds the unresolved text, so subPath is "hero". Without
                        // a '.', both substring calls return the whole text.
                        component = (pages.getJSONObject(page).getJSONObject("slots").optJSONObject(
                            component.substringAfter('.')
                        )?.getString("component") ?: component.substringAfter('.')).also {
                            if (!components.has(it)) {
                                throw IllegalArgumentException("Failed requirement.".toString())
                            }
                            val subPath = component.substringBefore('.')
                            // subPath must match the path of some node in the page's sections
                            // after they are resolved against the library and flattened.
                            if (!TemplateValidator.flattenNodes(
                                    TemplateValidator.resolveNodes(json.getJSONObject("pages").getJSONObject(page).getJSONArray("sections"), json.getJSONObject("library"))
                                ).any { node -> node.path == subPath }) {
                                throw IllegalArgumentException("Failed requirement.".toString())
                            }
                        }
                    } else {
                        // A direct slot name is replaced by the component the catalog assigns to
                        // it.
                        component = pages.getJSONObject(page).getJSONObject("slots").getJSONObject(component).getString("component")
                    }
                }
                // A variant suffix must be listed among the resolved component's catalog variants,
                // e.g. "button:ghost" needs "ghost".
                if (styleKey.contains(':')) {
                    if (!catalog.getJSONObject("components").getJSONObject(component).getJSONArray("variants").toStringSet().contains(
                            styleKey.substringAfter(':')
                        )
                    ) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                }
                val section = root.getJSONObject(page).getJSONObject(styleKey)
                // Exactly these seven keys are required, though only normal and states are
                // inspected below.
                if (!(section.keyNames() == setOf(
                        "normal", "states", "sources", "text_fields", "state_text_fields", "custom_fields", "state_custom_fields"
                    ))
                ) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                for (mode in listOf("light", "dark")) {
                    val value = section.getJSONObject("normal").getJSONObject(mode)
                    // A sparse tree is allowed here, but the loop below then requires every
                    // non-background spec path to be present. Literal colors only: "$id"
                    // references are rejected.
                    validateValueTree(fieldSpecs, colorIds, value, allowSparse = true, literalColorsOnly = true)
                    // Background paths are skipped because which background fields are needed
                    // depends on its kind, which the when below checks.
                    for (fieldPath in fieldSpecs.keys.filter { !it.startsWith("background.") }) {
                        if (fieldPath.split('.').fold(value as Any?) { current: Any?, part: String ->
                                (current as? JSONObject)?.opt(part)
                            } == null) {
                            throw IllegalArgumentException("Failed requirement.".toString())
                        }
                    }
                    val background = value.getJSONObject("background")
                    // Each kind needs its own keys, e.g. radial needs stops, center_x, center_y
                    // and radius. Unknown kinds get no extra check, and a missing background or
                    // kind throws.
                    when (background.getString("kind")) {
                        "linear" -> if (!(
                                background.has(
                                    "stops"
                                ) && background.has("angle")
                                )
                        ) {
                            throw IllegalArgumentException("Failed requirement.".toString())
                        }

                        "radial" -> if (!listOf("stops", "center_x", "center_y", "radius").all {
                                background.has(
                                    it
                                )
                            }) {
                            throw IllegalArgumentException("Failed requirement.".toString())
                        }

                        "solid" -> if (!background.has("color")) {
                            throw IllegalArgumentException("Failed requirement.".toString())
                        }
                    }
                }
                // Every state entry needs both light and dark trees, and they too must use literal
                // colors only.
                for (state in section.getJSONObject("states").keys()) {
                    if (!(stateNames.contains(state))) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                    for (mode in listOf("light", "dark")) {
                        validateValueTree(fieldSpecs, colorIds, section.getJSONObject("states").getJSONObject(state).getJSONObject(mode), literalColorsOnly = true)
                    }
                }
            }
        }
    }

    /**
     * Walks root depth-first and builds dotted paths. Nested objects must be a prefix of some spec
     * path, and leaves must match a spec exactly, else "Required value was null.". Leaf values are
     * then checked by the spec's type, and unknown types pass. allowSparse permits JSON null
     * leaves and skips the completeness check.
     */
    private fun validateValueTree(
        byPath: Map<String, JSONObject>,
        colorIds: Set<String>,
        root: JSONObject,
        path: String = "",
        allowSparse: Boolean = true,
        literalColorsOnly: Boolean = false
    ) {
        for (key in root.keys()) {
            val fieldPath = if (path.isEmpty()) key else path + "." + key
            val value = root.get(key)
            if (value is JSONObject) {
                // Example: a "background" object is accepted only if some spec key starts with
                // "background.".
                if (!byPath.keys.any { it.startsWith(fieldPath + ".") }) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                this.validateValueTree(byPath, colorIds, value, fieldPath, allowSparse, literalColorsOnly)
                continue
            }
            val spec = byPath[fieldPath] ?: throw IllegalArgumentException("Required value was null.".toString())
            if (value == JSONObject.NULL) {
                if (!allowSparse) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                continue
            }
            when (spec.getString("type")) {
                "boolean" -> if (value !is Boolean) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }

                "number" -> if (value !is Number || value.toDouble().isInfinite() || value.toDouble().isNaN()) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                } else {
                    val number = value.toDouble()
                    // the value has to sit on the min + n * step grid
                    val steps = (number - spec.getDouble("min")) / spec.getDouble("step")
                    if (!(number >= spec.getDouble("min") && number <= spec.getDouble("max") && (steps - Math.rint(steps)).absoluteValue < 1e-07)) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                }

                "choice" -> {
                    val choices = spec.getJSONArray("choices")
                    // Each choice is an array whose first element is the stored value, and the
                    // value must equal one of them.
                    if (!(0 until choices.length()).any {
                            choices.getJSONArray(it).get(0) == value
                        }) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                }

                "color" -> if (!this.isColorReference(colorIds, value) || literalColorsOnly && value.toString().startsWith("$")) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }

                "stops" -> if (!(value is JSONArray && value.length() in 2..8)) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                } else {
                    var previous = -1.0
                    for (n in 0 until value.length()) {
                        val stop = value.getJSONObject(n)
                        if (!(stop.keyNames() == setOf("color", "position") && this.isColorReference(colorIds, stop.get("color")) && !(literalColorsOnly && stop.get("color").toString().startsWith("$")) && stop.get("position") is Number && stop.getDouble(
                                "position"
                            ) > previous && stop.getDouble("position") <= 1
                        )) {
                            throw IllegalArgumentException("Failed requirement.".toString())
                        }
                        previous = stop.getDouble("position")
                    }
                }
            }
        }
        // Completeness is checked only at the outermost call, once the whole tree has been walked.
        // Each spec path must resolve through nested objects.
        if (!allowSparse && path.isEmpty()) {
            for (fieldPath in byPath.keys) {
                if (fieldPath.split('.').fold(root as Any?) { current: Any?, part: String ->
                        (current as? JSONObject)?.opt(part)
                    } == null) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
            }
        }
    }

    // a literal color, or "$" followed by a known color id
    private fun isColorReference(colorIds: Set<String>, value: Any?): Boolean {
        // matches needs the whole string, so "#1A2B3C" passes while "#FFF" and "#FF112233" fail.
        // "$danger" passes through the built-in ids.
        return (value is String && (Regex("#[0-9A-Fa-f]{6}").matches(value) ||
            value.startsWith("$") && colorIds.contains(value.drop(1))))
    }

    /**
     * Turns the keys into a set so that shapes can be compared regardless of key order.
     */
    private fun JSONObject.keyNames(): Set<String> = this.keys().asSequence().toSet()

    /**
     * Checks an override block: any subset of normal, states and variants, validated sparsely.
     * States must be in the catalog's list for componentId. Variants recurse once with the same
     * component, and a variant may not contain variants, so nesting stops at one level.
     */
    private fun validateComponent(
        catalog: JSONObject,
        byPath: Map<String, JSONObject>,
        colorIds: Set<String>,
        component: JSONObject,
        componentId: String
    ) {
        if (!component.keyNames().all { it in setOf("normal", "states", "variants") }) {
            throw IllegalArgumentException("Failed requirement.".toString())
        }
        component.optJSONObject("normal")?.let {
            this.validateValueTree(byPath, colorIds, it)
        }
        // Uses the catalog's per-component states here, not stateNames.
        val valid = catalog.getJSONObject("components").getJSONObject(componentId).getJSONArray("states").toStringSet()
        component.optJSONObject("states")?.let {
            for (state in it.keys()) {
                if (!(state in valid)) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                this.validateValueTree(byPath, colorIds, it.getJSONObject(state))
            }
        }
        component.optJSONObject("variants")?.let {
            for (variantName in it.keys()) {
                if (!(variantName in catalog.getJSONObject("components").getJSONObject(componentId).getJSONArray("variants").toStringSet())) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                val variant = it.getJSONObject(variantName)
                if (variant.has("variants")) {
                    throw IllegalArgumentException("Failed requirement.".toString())
                }
                this.validateComponent(catalog, byPath, colorIds, variant, componentId)
            }
        }
    }

    /**
     * Recurses depth-first through nested sections. Every section must have "styles" and
     * "children", or the get calls throw. Only the "components" style group is checked, and an
     * empty children array ends the recursion.
     */
    private fun validateSections(
        components: JSONObject,
        catalog: JSONObject,
        byPath: Map<String, JSONObject>,
        colorIds: Set<String>,
        sections: JSONArray
    ) {
        for (n in 0 until sections.length()) {
            val section = sections.getJSONObject(n)
            section.getJSONObject("styles").optJSONObject("components")?.let {
                for (name in it.keys()) {
                    if (!(components.has(name))) {
                        throw IllegalArgumentException("Failed requirement.".toString())
                    }
                    this.validateComponent(catalog, byPath, colorIds, it.getJSONObject(name), name)
                }
            }
            this.validateSections(components, catalog, byPath, colorIds, section.getJSONArray("children"))
        }
    }

    /**
     * Duplicate strings in the array collapse into one set entry.
     */
    private fun JSONArray.toStringSet(): Set<String> = (0 until this.length())
        .map { this.getString(it) }.toSet()
}
