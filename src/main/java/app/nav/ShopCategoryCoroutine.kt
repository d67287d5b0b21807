package app.nav

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import app.shop.ShopViewModel

// Applies a category id handed over through the saved state, then clears it.
suspend fun shopCategoryCoroutine(
    categoryIdState: State<String?>,
    viewModel: ShopViewModel,
    entry: NavBackStackEntry
) {
    val id = readCategoryId(categoryIdState)
    if (id != null) {
        viewModel.selectCategoryById(id)
        // Clearing the key stops the same id from being applied again on a later run.
        entry.savedStateHandle["shopCategoryId"] = null
    }
}

private fun readCategoryId(state: State<String?>): String? = state.value
