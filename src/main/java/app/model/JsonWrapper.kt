package app.model

import app.config.AppConfig
import org.json.JSONObject

/**
 * Every reader except readIntOr throws JSONException when the key is absent.
 */
open class JsonWrapper(val json: JSONObject) {
    // reads a boolean value from the json
    fun readBoolean(key: String): Boolean {
        return (json.getBoolean(key))
    }

    // reads an int value from the json, or the default when it is null
    fun readIntOr(key: String, defaultVal: Int): Int {
        // isNull is true for both a missing key and JSON null, but a non-numeric string still
        // throws from getInt.
        return (if (!json.isNull(key)) json.getInt(key) else defaultVal)
    }

    // reads an int value from the json
    fun readInt(key: String): Int {
        return (json.getInt(key))
    }

    // reads a string value from the json and passes it through AppConfig.replaceBrandName
    fun readString(key: String): String {
        return (
            AppConfig.replaceBrandName(
                json.getString(key),
            )
            )
    }

    // The same readers under the names the screens call them by.
    fun requireString(key: String): String = readString(key)
    fun requireFloat(key: String): Float = json.getDouble(key).toFloat()
    fun getInt(key: String): Int = readInt(key)
    fun dimen(key: String): Int = readInt(key)
    fun dimenOr(key: String, defaultVal: Int): Int = readIntOr(key, defaultVal)
    fun text(key: String): String = readString(key)
    fun flag(key: String): Boolean = readBoolean(key)
    fun number(key: String): Int = readInt(key)

    // reads an array of strings from the json
    fun readStringList(key: String): List<String> {
        // A non-array value throws, and an empty array gives an empty list.
        val arr = json.getJSONArray(key)
        val result = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            result.add(arr.getString(i))
        }
        return (result)
    }
}
