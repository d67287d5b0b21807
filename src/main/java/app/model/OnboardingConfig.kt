/*
 * Loads onboarding text from the bundled onboarding.json asset and shapes it into pages that match
 * the enabled capabilities. load reads the asset, and capabilitiesOf gathers capability keys from
 * feature flags and user state. pagesFor then filters each page's features by those keys and picks
 * full, partial or fallback text. The labels and route helpers are read when the object is built,
 * so a missing key there throws JSONException at once.
 */
package app.model

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

class OnboardingConfig(private val json: JSONObject) {
  val nextLabel: String = json.getString("next")
  val finishLabel: String = json.getString("finish")
  val skipLabel: String = json.getString("skip")
  val routeNote: String = json.getString("route_note")
  val routeHelpers: List<String> = readStrings(json.getJSONArray("route_helpers"))

  fun pagesFor(capabilities: Set<String>): List<OnboardingPage> {
    val source = json.getJSONArray("pages")
    return List(source.length()) { index ->
      val page = source.getJSONObject(index)
      val rawFeatures = readFeatures(page.getJSONArray("features"))
      var features = rawFeatures.filter { it.key in capabilities }
      // Complete means every listed feature is enabled. For example, a page with 3 features and 2
      // of them enabled gets the partial description and rule and no chips.
      val isComplete = features.size == rawFeatures.size
      val fallback = page.getJSONObject("fallback")
      val step = page.getString("step")
      val title = readStrings(
        if (features.isEmpty()) fallback.getJSONArray("title") else page.getJSONArray("title")
      )
      // A page with no features at all counts as complete, but it still takes the fallback title,
      // description and features, because the empty check comes first.
      val description = when {
        features.isEmpty() -> fallback.getString("description")
        isComplete -> page.getString("description")
        else -> json.getString("partial_description")
      }
      val route = readStrings(
        if (isComplete && capabilities.containsAll(listOf("sign_in", "task", "invite"))) {
          page.getJSONArray("route")
        } else {
          json.getJSONArray("neutral_route")
        }
      )
      // Fallback features replace the empty list only after isComplete was computed, so the chips
      // and rule still follow the page's own features.
      if (features.isEmpty()) {
        features = readFeatures(fallback.getJSONArray("features"))
      }
      OnboardingPage(
        step,
        title,
        description,
        route,
        features,
        if (isComplete) readStrings(page.getJSONArray("chips")) else emptyList(),
        if (isComplete) page.getString("rule") else json.getString("partial_rule")
      )
    }
  }

  fun shopNoteFor(coin: String): String = json.getString("shop_note").replace("{coin}", coin)

  companion object {
    fun load(assets: AssetManager): OnboardingConfig =
      assets.open("onboarding.json").bufferedReader(Charsets.UTF_8).use {
        OnboardingConfig(JSONObject(it.readText()))
      }

    fun capabilitiesOf(
      flags: FeatureFlags,
      isNewcomer: Boolean,
      hasReward: Boolean,
      hasLevel: Boolean
    ): Set<String> = buildSet {
      listOf(
        CapabilityKind.SignIn,
        CapabilityKind.Task,
        CapabilityKind.Reading,
        CapabilityKind.Invite,
        CapabilityKind.Shop
      ).forEach { capability ->
        if (flags.isEnabled(capability)) {
          add(capability.key)
        }
      }
      if (isNewcomer && flags.isEnabled(CapabilityKind.Invite)) {
        add("newcomer")
      }
      if (hasReward) {
        add("reward")
      }
      if (hasLevel) {
        add("level")
      }
    }

    private fun readStrings(source: JSONArray): List<String> =
      List(source.length()) { source.getString(it) }

    private fun readFeatures(source: JSONArray): List<OnboardingFeature> =
      List(source.length()) { index ->
        val item = source.getJSONObject(index)
        OnboardingFeature(
          item.getString("key"),
          item.getString("icon"),
          item.getString("title"),
          item.getString("note")
        )
      }
  }
}
