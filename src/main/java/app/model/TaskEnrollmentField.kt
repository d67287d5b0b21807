/*
 * Parses one enrollment form field from JSON. Code, title and kind are required and throw
 * JSONException when absent.
 */
package app.model

import org.json.JSONObject

data class TaskEnrollmentField(
  val code: String,
  val title: String,
  val instruction: String,
  val kind: String,
  val required: Boolean,
  val options: List<String>,
  val privacy: String,
  val purpose: String,
  val retentionDays: Int
) {
  companion object {
    fun fromJson(json: JSONObject): TaskEnrollmentField = parse(json)
    /**
     * Missing optional keys default to required true, privacy NORMAL, 180 retention days and empty
     * options. Instruction and purpose default to empty strings.
     */
    fun parse(json: JSONObject): TaskEnrollmentField = TaskEnrollmentField(
      code = json.getString("code"),
      title = json.getString("title"),
      instruction = json.optString("instruction"),
      kind = json.getString("kind"),
      required = json.optBoolean("required", true),
      options = json.optJSONArray("options")?.let { a ->
        List(a.length()) { a.getString(it) }
      } ?: emptyList(),
      privacy = json.optString("privacy", "NORMAL"),
      purpose = json.optString("purpose"),
      retentionDays = json.optInt("retention_days", 180)
    )
  }
}
