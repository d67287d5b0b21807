/*
 * Both names denote the single type app.model.PlatformInfo.
 */
package app.data.model

typealias PlatformInfo = app.model.PlatformInfo
