package app.core

/** The SdkHost local lives in app.bootstrap. */
val LocalSdkHost get() = app.bootstrap.LocalSdkHost
