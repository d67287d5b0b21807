/*
 * Describes the family the member belongs to, parsed from JSON, and works out how many more
 * members are needed before it forms.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optNonBlankString
import org.json.JSONObject

/** 所在家庭信息. */
data class FamilyInfo(
    val familyNo: String,
    val name: String,
    val status: String,
    val statusLabel: String,
    val memberCount: Int,
    val formSize: Int,
    /** 家庭最大规模. */
    val maxSize: Int,
    val formed: Boolean,
    val formedAt: String?
) {
    /** 还差几人成团（已成团为 0）. */
    val vacancies: Int
        get() = if (formed) 0 else (formSize - memberCount).coerceAtLeast(0)

    companion object {
        fun fromJson(d: JSONObject): FamilyInfo = parse(d)
        // org.json optString gives an empty string for absent text keys, and counts default to 0;
        // vacancies then clamps formSize minus memberCount at 0, so 5 and 3 give 2, 3 and 5 give
        // 0, and a formed family always gives 0.
        fun parse(d: JSONObject): FamilyInfo = FamilyInfo(
            familyNo = d.optString("family_no"),
            name = d.optString("name"),
            status = d.optString("status"),
            statusLabel = d.optString("status_label"),
            memberCount = d.optIntOrDefault("member_count", 0),
            formSize = d.optIntOrDefault("form_size", 0),
            maxSize = d.optIntOrDefault("max_size", 0),
            formed = d.optBooleanOrDefault("formed", false),
            formedAt = d.optNonBlankString("formed_at")
        )
    }
}
