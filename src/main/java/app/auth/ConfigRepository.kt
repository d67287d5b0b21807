/*
 * Loads the client configuration and legal documents from the API, caching them in the session and
 * in memory, and fetches version checks. A configuration refresh runs under a mutex with a
 * generation counter, so callers that queue up behind one refresh reuse its result instead of
 * calling the API again. The parsed config is kept against the stored JSON and the current style
 * object. A refresh writes both the stored JSON and that in-memory copy, then passes the features
 * on to the entitlement state.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.invite2.AdSession
import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.ClientConfig
import app.model.JsonHelper
import app.model.LegalDocument
import app.model.VersionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ConfigRepository(
    private val api: ApiClient,
    private val session: AdSession,
    private val entitlements: SessionState,
    private val ui: StyleCache
) {
    /**
     * Goes up by one after each finished refresh; a caller that saw an older value before taking
     * the lock returns cachedResult.
     */
    @Volatile
    private var generation: Long = 0L

    private var cachedResult: Result<ClientConfig>? = null
    private var cachedConfigJson: String? = null
    private var cachedConfig: ClientConfig? = null
    private val mutex = Mutex()

    @Synchronized
    fun loadCachedConfig(): ClientConfig? {
        val json = session.clientConfigJson
        if (json == null) {
            cachedConfig = null
            cachedConfigJson = null
            return null
        }
        
        // Parses again when the stored JSON changed or the style instance was replaced, compared
        // by identity, for example after persistStyle returns a new object.
        if (cachedConfigJson != json || cachedConfig?.ui !== ui.style) {
            val obj = JsonHelper.parseJsonObject(json)
            // JSON that cannot be parsed caches null but still records the string, so it is not
            // parsed again until the string or the style changes.
            cachedConfig = if (obj != null) ClientConfig.parse(obj, ui.style) else null
            cachedConfigJson = json
        }
        
        return cachedConfig
    }

    fun loadCachedItems(): List<LegalDocument> {
        val json = session.legalJson ?: return emptyList()
        val arr = JsonHelper.parseJsonObject(json) ?: return emptyList()
        return JsonHelper.optJsonObjectList(arr, "items")
            .map { LegalDocument.parse(it) }
    }

    suspend fun fetchVersionCheck(): Result<VersionCheck> {
        return callSafely {
            val obj = api.getJsonObject("/app/version/check", mapOf(
                "version_code" to app.config.AppConfig.versionCode.toString(),
                "channel" to app.config.AppConfig.channel
            ))
            VersionCheck.parser.parse(obj)
        }
    }

    suspend fun refreshResult(): Result<ClientConfig> {
        // Read before taking the lock, so a refresh that finishes while this call waits changes
        // generation and skips a second request.
        val myGen = generation
        return mutex.withLock {
            // Another caller finished a refresh while this one waited for the lock.
            if (myGen != generation) {
                // cachedResult is assigned before generation is raised, so it is not null once
                // generation has moved.
                return@withLock requireNotNull(cachedResult)
            }
            
            val newResult = callSafely {
                ui.ensureLoaded()
                val obj = api.getJsonObject("/app/config/client", mapOf(
                    "system" to "android",
                    "brand" to app.config.AppConfig.appCode
                ))
                
                // With no response body, this falls back to the cached config, or to defaults from
                // parse(null, style).
                if (obj == null) {
                    withContext(Dispatchers.IO) {
                        loadCachedConfig() ?: ClientConfig.parse(null, ui.style)
                    }
                } else {
                    val style = ui.persistStyle(obj.optJSONObject("ui"))
                    val config = withContext(Dispatchers.IO) {
                        // The "ui" object is removed before serializing, so the stored JSON holds
                        // no style data.
                        obj.remove("ui")
                        val raw = obj.toString()
                        if (raw != session.clientConfigJson) {
                            session.clientConfigJson = raw
                        }
                        val parsedConfig = ClientConfig.parse(obj, style)
                        // Locks the same monitor as loadCachedConfig, so the JSON string and the
                        // parsed config change together.
                        synchronized(this@ConfigRepository) {
                            cachedConfigJson = raw
                            cachedConfig = parsedConfig
                        }
                        parsedConfig
                    }
                    entitlements.updateFeatures(config.features)
                    config
                }
            }
            
            // Failures are stored too, so callers that were waiting get the same failure.
            cachedResult = newResult
            generation++
            newResult
        }
    }

    suspend fun fetchLegalItems(): Result<List<LegalDocument>> {
        return callSafely {
            val arr = api.getJsonObject("/app/legal", mapOf(
                "system" to "android",
                "brand" to app.config.AppConfig.appCode
            ))
            val items = JsonHelper.optJsonObjectList(arr, "items")
                .map { LegalDocument.parse(it) }
            // The stored legal JSON is replaced only when the response had a body.
            if (arr != null) {
                session.legalJson = arr.toString()
            }
            items
        }
    }

    fun cachedConfig() = loadCachedConfig()
}
