/*
 * Holds one immutable snapshot of the scan screen: permission, scanned text, family lookup, join
 * progress and a message.
 */
package app.scan

import app.model.FamilyPeek

data class ScanState(
    val cameraGranted: Boolean? = null,
    val result: String? = null,
    val familyNo: String? = null,
    val peek: FamilyPeek? = null,
    val peekLoading: Boolean = false,
    val peekError: String? = null,
    val joining: Boolean = false,
    val joined: Boolean = false,
    val message: String? = null,
)
