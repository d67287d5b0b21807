package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import search.SearchViewModel

internal class SearchViewModelFactory(private val sdk: SdkHost) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always returns SearchViewModel, so the cast holds only when that type
     * is requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return SearchViewModel(container = sdk) as T
    }
}
