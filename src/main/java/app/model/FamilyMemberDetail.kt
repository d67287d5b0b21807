/*
 * Parses a family member's detail payload into the member row, two flags and a page of
 * contribution records, each handled by its own parser; records_visible defaults to false but
 * history_complete to true.
 */
package app.model

import org.json.JSONObject

data class FamilyMemberDetail(
    val member: FamilyMemberRow,
    val recordsVisible: Boolean,
    val historyComplete: Boolean,
    val records: Page<FamilyContribution>,
) {
    companion object {
        fun parse(json: JSONObject): FamilyMemberDetail {
            // getJSONObject throws when member is missing, so this key is required.
            val member = FamilyMemberRow.parse(json.getJSONObject("member"))
            val recordsVisible = JsonUtils.optBooleanOrDefault(json, "records_visible", false)
            val historyComplete = JsonUtils.optBooleanOrDefault(json, "history_complete", true)
            val records = Page.parseObject(json.optJSONObject("records"), ::parseRecord)
            return FamilyMemberDetail(member, recordsVisible, historyComplete, records)
        }

        private fun parseRecord(obj: JSONObject) = FamilyContribution.parse(obj)
    }
}
