/*
 * Keeps the signed-in user's entitlement flags and the client features as Compose state, loaded
 * first from Session: the current user id, session version, stored entitlements JSON and the
 * "features" object of the config JSON. Flags only take effect while the recorded user and version
 * still equal the session's; otherwise activeFlags is empty. applyProfile replaces and persists
 * the flags for the current user, and reset clears them. Every feature query goes through
 * featureSet, which joins the active flags with the client features.
 */
package app.invite2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.model.AppMe
import app.model.CapabilityKind
import app.model.ClientFeatures
import app.model.FeatureFlags
import app.model.JsonHelper
import org.json.JSONObject

class SessionState(
    internal val session: Session,
) {
    /**
     * Compose state, so composables that read these recompose when they change.
     */
    var userId by mutableStateOf(session.currentUserId())

    var version by mutableStateOf(session.sessionVersion())

    /**
     * userId and version start equal to the session's, so stored flags count as active at
     * construction whenever currentUserId() is non-null.
     */
    var flags by mutableStateOf<Map<String, Boolean>>(
        JsonHelper.parseBooleanMap(session.entitlementsJson()),
    )

    var features by mutableStateOf(
        ClientFeatures.from(
            JsonHelper.optJSONObject(
                JsonHelper.parseJsonObject(session.configJson()),
                "features",
            ),
        ),
    )

    // Stored flags only count while they belong to the current user and session version.
    val activeFlags: Map<String, Boolean>
        get() = if (userId != null && userId == session.currentUserId() && version == session.sessionVersion()) {
            flags
        } else {
            // For example, flags applied at version 3 go empty once the session reports 4, until
            // applyProfile runs again.
            emptyMap()
        }

    val featureSet: FeatureFlags
        get() = FeatureFlags(entitlements = activeFlags, clientFeatures = features)

    /**
     * version and features are kept; the null userId alone makes activeFlags empty.
     */
    fun reset() {
        userId = null
        flags = emptyMap()
        session.saveEntitlementsJson(null)
    }

    fun isFeatureEnabled(feature: CapabilityKind): Boolean = featureSet.isEnabled(feature)

    fun updateFeatures(value: ClientFeatures) {
        features = value
    }

    fun applyProfile(me: AppMe) {
        // A profile for another user is ignored, so its flags never land on this account.
        if (me.id != session.currentUserId()) return
        userId = me.id
        version = session.sessionVersion()
        flags = me.entitlements
        // Persisted so a later SessionState reads the same flags through entitlementsJson.
        session.saveEntitlementsJson(JSONObject(me.entitlements).toString())
    }

    // The feature flags under the names the screens and nav helpers read them by.
    fun has(feature: CapabilityKind): Boolean = isFeatureEnabled(feature)
    fun isEnabled(feature: CapabilityKind): Boolean = isFeatureEnabled(feature)
    fun clear() = reset()
    val featureFlags: FeatureFlags get() = featureSet
    val deepLinkPrefix: FeatureFlags get() = featureSet
    fun capabilities(): FeatureFlags = featureSet
    fun flags(): FeatureFlags = featureSet
    fun currentFlags(): FeatureFlags = featureSet
    fun snapshot(): FeatureFlags = featureSet
    fun stored(): FeatureFlags = featureSet
    fun read(): FeatureFlags = featureSet
    fun preferredScheme(): FeatureFlags = featureSet
    fun navigationDefaults(): FeatureFlags = featureSet
    fun logoutMessage(): FeatureFlags = featureSet
    fun getHistoryStore(): FeatureFlags = featureSet
    fun service(): FeatureFlags = featureSet
    fun currentState(): FeatureFlags = featureSet
    fun getNavOptions(): FeatureFlags = featureSet
}
