/*
 * Hosts the Compose UI and sends the URI of each incoming intent to the container's invite link
 * store. The content watches the stored pending invite URL and id, and rebuilds navigation when
 * either one changes. The container, session state, profile and window-theme state, cache store
 * and brand style reach the tree as composition locals. The bitmap pool runs only between onStart
 * and onStop.
 */
package com.ad.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nav.AppNav
import app.config.AppConfig
import app.invite.entryFullUrl
import app.locals.LocalSessionState
import app.theme.AppTheme2
import ui.LocalBrandStyle
import ui.LocalCacheStore
import ui.LocalContext2
import ui.LocalInviteProfile
import ui.LocalWindowThemeState
import ui.ProfileEditState
import ui.SetupWindow
import ui.WindowThemeState

class MainActivity : ComponentActivity() {
    private val urlState = mutableStateOf<String?>(null)
    private val url: String? get() = urlState.value

    /**
     * Clears urlState whatever the intent holds; AppNav reads this state, so each clear leads to a
     * recomposition.
     */
    private fun handleIntent(intent: Intent?) {
        urlState.value = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        handleIntent(intent)

        val app = application as AdApp
        val container = app.container

        // Runs only on a fresh start, because after recreation savedInstanceState is non-null and
        // the same link is not handled a second time.
        if (savedInstanceState == null) {
            intent?.data?.let { uri ->
                container.inviteLinkStore.handleInviteUri(uri.toString(), AppConfig.entryFullUrl)
            }
        }

        // With the URI removed, later reads of this intent find no link to handle again.
        intent?.data = null

        setContent {
            val storedUrl by container.invitePrefs.pendingUrl.collectAsStateWithLifecycle()
            val storedId by container.invitePrefs.pendingId.collectAsStateWithLifecycle()
            // remember keeps these holders across recompositions but not across activity
            // recreation.
            val profileState = remember { ProfileEditState(this) }
            val windowThemeState = remember { WindowThemeState() }
            val darkMode = profileState.darkMode
            val styleCache = container.styleCache

            AppTheme2(darkTheme = darkMode, brandStyle = styleCache.brandStyle) {
                SetupWindow(window, windowThemeState.theme)

                CompositionLocalProvider(
                    LocalContext2 provides container,
                    LocalSessionState provides container.sessionState,
                    LocalInviteProfile provides profileState,
                    LocalWindowThemeState provides windowThemeState,
                    LocalCacheStore provides container.cacheStore,
                    LocalBrandStyle provides styleCache.brandStyle
                ) {
                    // Rebuilds the navigation tree whenever either stored value changes.
                    key(storedUrl, storedId) {
                        AppNav(url = url)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent rather than the one that launched the
        // activity.
        setIntent(intent)
        handleIntent(intent)

        intent.data?.let { uri ->
            val app = application as AdApp
            app.container.inviteLinkStore.handleInviteUri(uri.toString(), AppConfig.entryFullUrl)
        }
        intent.data = null
    }

    override fun onStart() {
        super.onStart()
        (application as AdApp).container.bitmapPool.start()
    }

    /**
     * Stopped before super.onStop, which mirrors onStart, where the pool starts after
     * super.onStart.
     */
    override fun onStop() {
        (application as AdApp).container.bitmapPool.stop()
        super.onStop()
    }
}
