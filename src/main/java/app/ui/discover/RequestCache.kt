/*
 * Shares one Deferred per key, started in this ViewModel's scope, among concurrent callers, and
 * guards the map with its own lock.
 */
package app.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bootstrap.Result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class RequestCache : ViewModel() {
    private val entries = mutableMapOf<String, Deferred<Result<CollectionPage>>>()

    // Callers with the same key share one in-flight request; finished entries are dropped.
    suspend fun request(key: String, block: suspend () -> Result<CollectionPage>): Result<CollectionPage> {
        val task = synchronized(entries) {
            entries[key] ?: viewModelScope.async { block() }.also { entries[key] = it }
        }
        return try {
            task.await()
        } finally {
            // Removes the entry only if the map still holds this task, so a newer task under the
            // same key survives.
            synchronized(entries) { if (entries[key] === task && task.isCompleted) entries.remove(key) }
        }
    }
}
