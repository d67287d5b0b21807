/*
 * Fetches one private enrollment value using the id from json, the given key and the reason text,
 * and stores it in values under fieldKey. A failure is written to errorState, and refreshState is
 * always cleared afterwards.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import org.json.JSONObject

internal suspend fun FetchFieldValueAction(
    api: TaskApi,
    json: JSONObject,
    key: String?,
    values: SnapshotStateMap<String, String>,
    fieldKey: String,
    reasonState: MutableState<String>,
    errorState: MutableState<String?>,
    refreshState: MutableState<Boolean>
) {
    try {
        // getString throws if json has no id; finally still clears the refresh flag.
        val id = json.getString("id")
        // A null key throws before the request. A missing "value" entry is stored as an empty
        // string.
        when (val result = api.getEnrollmentPrivate(id = id, key = key!!, reason = getDisplayText(reasonState))) {
            is Result.Success -> values[fieldKey] = result.value
                .opt("value")
                ?.toString()
                .orEmpty()
            is Result.Failure -> setErrorMessage(errorState, ErrorMapper.toMessage(result.error))
        }
    } finally {
        setRefreshFlag(refreshState, false)
    }
}
