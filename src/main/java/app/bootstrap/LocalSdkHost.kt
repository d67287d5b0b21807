package app.bootstrap

import androidx.compose.runtime.staticCompositionLocalOf

/** The app's SdkHost, provided once by MainActivity. */
val LocalSdkHost = staticCompositionLocalOf<SdkHost> { error("LocalSdkHost is not provided") }
