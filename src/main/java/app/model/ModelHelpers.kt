package app.model

import org.json.JSONObject

// Names BrandStyle, CatalogValidatorKt and SignInCalendar call, for the functions beside them.

fun JSONObject.mergePatch(patch: JSONObject) = ThemeValidator.mergePatch(this, patch)

object StyleRules {
    fun validate(json: JSONObject, catalog: JSONObject) = validateAgainstCatalog(json, catalog)
}

fun validateTemplate(json: JSONObject, catalog: JSONObject) = TemplateValidator.validateTemplate(json, catalog)

object CardModifiers {
    /** The bonus ladder of a sign-in calendar. */
    fun parseLadder(json: JSONObject?): List<SignInBonus> = JsonHelper.optJsonObjectList(json, "ladder").map { SignInBonus.parser.parse(it) }
}
