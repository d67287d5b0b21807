/*
 * Builds the search-screen view models from one SdkHost, choosing between two view-model classes
 * by the class requested.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import search.SearchViewModel

internal class SearchViewModelFactory(private val sdk: SdkHost) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The class is matched exactly, so only a ShopSearchViewModel request takes this branch.
        if (modelClass == app.shop.ShopSearchViewModel::class.java) {
            @Suppress("UNCHECKED_CAST")
            return app.shop.ShopSearchViewModel(sdk) as T
        }
        // Any other requested class receives a SearchViewModel with sdk as its container.
        @Suppress("UNCHECKED_CAST")
        return SearchViewModel(container = sdk) as T
    }
}
