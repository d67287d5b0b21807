/*
 * Supplies FeedViewModel instances built with the shared SdkHost; create ignores the requested
 * class and the extras, so the cast is unchecked.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.feed.FeedViewModel

internal class TaskListViewModelFactory(
    private val sdkHost: SdkHost,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return FeedViewModel(sdkHost) as T
    }
}
