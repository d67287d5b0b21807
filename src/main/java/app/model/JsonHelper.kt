/*
 * Reads typed values out of org.json objects without throwing. Every reader takes a nullable
 * object and answers null, an empty collection or the caller's default when the key is missing or
 * holds the wrong kind of value. Scalars are coerced between strings, numbers and booleans, while
 * list and map readers drop elements they cannot use. The defaulting and non-blank readers are
 * built on the nullable ones, and the alias names at the end call straight through to them.
 */
package app.model

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object JsonHelper {
    fun optJSONArray(obj: JSONObject?, key: String): JSONArray? {
        // Checking the type with opt first means a missing key, JSON null or a non-array value
        // gives null rather than the JSONException that getJSONArray would throw.
        return if (obj?.opt(key) is JSONArray) obj.getJSONArray(key) else null
    }

    fun optBoolean(obj: JSONObject?, key: String): Boolean? {
        if (obj == null) {
            return null
        }
        val value = obj.opt(key)
        // Accepts a real boolean, the strings true or false in any case with spaces around them,
        // or a number: " TRUE " gives true, "yes" gives null, 2 gives true, and 0.5 gives false
        // because toInt() truncates it to 0.
        return when (value) {
            is Boolean -> value
            is String -> {
                // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
                val normalized = value.trim().lowercase(Locale.ROOT)
                when (normalized) {
                    "true" -> true
                    "false" -> false
                    else -> null
                }
            }

            is Number -> value.toInt() != 0
            else -> null
        }
    }

    fun optBooleanOrDefault(obj: JSONObject?, key: String, default: Boolean): Boolean {
        return optBoolean(obj, key) ?: default
    }

    fun optInteger(obj: JSONObject?, key: String): Int? {
        if (obj == null) {
            return null
        }
        val value = obj.opt(key)
        // Numbers are truncated (3.9 gives 3), strings are trimmed and then parsed whole ("12 "
        // gives 12; "1.5" or an out-of-range string gives null), and booleans become 1 or 0.
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            is Boolean -> if (value) 1 else 0
            else -> null
        }
    }

    fun optIntOrDefault(obj: JSONObject?, key: String, default: Int): Int {
        return optInteger(obj, key) ?: default
    }

    fun optJSONObject(obj: JSONObject?, key: String): JSONObject? {
        return obj?.opt(key) as? JSONObject
    }

    fun toJsonObjectList(array: JSONArray?): List<JSONObject> {
        if (array == null) {
            return emptyList()
        }
        // Non-object elements are skipped, so [{...}, 5, null] yields a one-element list, and
        // result positions no longer match array indices.
        return (0 until array.length()).mapNotNull { index ->
            array.opt(index) as? JSONObject
        }
    }

    fun optJsonObjectList(obj: JSONObject?, key: String): List<JSONObject> {
        return toJsonObjectList(optJSONArray(obj, key))
    }

    fun optBooleanMap(obj: JSONObject?): Map<String, Boolean> {
        if (obj == null) {
            return emptyMap()
        }
        val result = linkedMapOf<String, Boolean>()
        // Only genuine boolean values are kept, so "true" or 1 under a key is dropped, unlike in
        // optBoolean; the map keeps the order that keys() yields.
        obj.keys().forEach { key ->
            val entryValue = obj.opt(key)
            if (entryValue is Boolean) {
                result[key] = entryValue
            }
        }
        return result
    }

    fun parseJsonObject(text: String?): JSONObject? {
        if (text.isNullOrBlank()) {
            return null
        }
        // Malformed text, or text whose top level is not an object, ends in the catch and gives
        // null.
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            null
        }
    }

    fun parseBooleanMap(schemaJson: String?): Map<String, Boolean> {
        return optBooleanMap(parseJsonObject(schemaJson))
    }

    fun optStringValue(obj: JSONObject?, key: String): String? {
        if (obj == null) {
            return null
        }
        // 3 gives "3" and true gives "true"; nested objects, arrays and JSONObject.NULL give null.
        return when (val value = obj.opt(key)) {
            null -> null
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> null
        }
    }

    fun optNonBlankString(obj: JSONObject?, key: String): String? {
        val value = optStringValue(obj, key)
        // Whitespace-only text counts as absent, but kept text is not trimmed: " a " comes back as
        // " a ".
        return value?.takeIf { it.isNotBlank() }
    }

    fun optStringList(obj: JSONObject?, key: String): List<String> {
        val array = optJSONArray(obj, key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            when (val value = array.opt(index)) {
                is String -> value
                is Number, is Boolean -> value.toString()
                else -> null
            }
        }
    }

    // Receiver forms of the readers above, for callers that import them or run inside
    // with(JsonHelper). JSONObject's own optBoolean/optString/optJSONObject keep winning where the
    // names match, because members beat extensions.
    @JvmName("optStringValueOf") fun JSONObject?.optStringValue(key: String): String? = optStringValue(this, key)
    @JvmName("optNonBlankStringOf") fun JSONObject?.optNonBlankString(key: String): String? = optNonBlankString(this, key)
    @JvmName("optIntegerOf") fun JSONObject?.optInteger(key: String): Int? = optInteger(this, key)
    @JvmName("optIntOrDefaultOf") fun JSONObject?.optIntOrDefault(key: String, default: Int): Int = optIntOrDefault(this, key, default)
    @JvmName("optBooleanOrDefaultOf") fun JSONObject?.optBooleanOrDefault(key: String, default: Boolean): Boolean = optBooleanOrDefault(this, key, default)
    @JvmName("optJsonObjectListOf") fun JSONObject?.optJsonObjectList(key: String): List<JSONObject> = optJsonObjectList(this, key)
    @JvmName("optStringListOf") fun JSONObject?.optStringList(key: String): List<String> = optStringList(this, key)
    /**
     * Each receiver form above compiles to the same JVM signature as its two-argument twin, which
     * is why each has a JvmName; optObject has no twin of the same name and needs none.
     */
    fun JSONObject?.optObject(key: String): JSONObject? = optJSONObject(this, key)

    // The same readers under the names other files call them by.
    fun readString(obj: JSONObject?, key: String): String? = optStringValue(obj, key)
    fun readOptionalString(obj: JSONObject?, key: String): String? = optNonBlankString(obj, key)
    fun readInt(obj: JSONObject?, key: String, default: Int): Int = optIntOrDefault(obj, key, default)
    fun readBoolean(obj: JSONObject?, key: String, default: Boolean): Boolean = optBooleanOrDefault(obj, key, default)
    fun readObject(obj: JSONObject?, key: String): JSONObject? = optJSONObject(obj, key)
    fun optObjectValue(obj: JSONObject?, key: String): JSONObject? = optJSONObject(obj, key)
    fun optJsonObject(obj: JSONObject?, key: String): JSONObject? = optJSONObject(obj, key)
    /**
     * This opt returns only a nested JSONObject, not the raw value that JSONObject.opt gives.
     */
    fun opt(obj: JSONObject?, key: String): JSONObject? = optJSONObject(obj, key)
    fun optJsonArray(obj: JSONObject?, key: String): JSONArray? = optJSONArray(obj, key)
    fun toStringBooleanMap(obj: JSONObject?): Map<String, Boolean> = optBooleanMap(obj)
}

/**
 * Declared at top level, so callers can read nested objects without running inside JsonHelper.
 */
fun JSONObject?.optJsonObjectOrNull(key: String): JSONObject? = JsonHelper.optJSONObject(this, key)
