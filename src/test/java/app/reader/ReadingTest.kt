/*
 * Drives the reading and search view models directly, as a signed-in member. ReaderViewModel loads
 * categories and entries, then narrows them to one category. SearchViewModel filters by keyword
 * and keeps a history that a freshly built SearchViewModel reads back, until clearSearch empties
 * it.
 */
package app.reader

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.model.BrandStyle
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import search.SearchViewModel

@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    @get:Rule val backend = StubBackendRule()

    @Test fun readingTabListsCategoriesAndFilters() {
        startAsMember()
        val vm = ReaderViewModel(sdk) { sdk.styleCache.style }
        awaitUntil { vm.state.loaded && !vm.state.loading }
        assertTrue(vm.state.categories.isNotEmpty())
        assertTrue(vm.state.entries.isNotEmpty())
        // A category with entries is chosen so the all() check below cannot pass on an empty list.
        // Its entryCount must also equal the total reported after filtering.
        val category = vm.state.categories.first { it.entryCount > 0 }
        vm.selectCategory(category.id)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.entries.all { it.categoryId == category.id })
        assertEquals(category.entryCount, vm.state.total)
    }

    @Test fun searchKeepsAndClearsHistory() {
        startAsMember()
        val vm = SearchViewModel(sdk)
        awaitUntil { !vm.state.loading }
        val word = "的"
        vm.submitSearch(word)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.results.isNotEmpty() && vm.state.results.all { it.title.contains(word) || it.summary.orEmpty().contains(word) })
        // A second view model, built after the search, sees the word, so the history outlives the
        // instance that recorded it. The same check after clearSearch shows that the clearing is
        // stored too.
        assertEquals(listOf(word), SearchViewModel(sdk).state.history)
        vm.clearSearch()
        assertTrue(vm.state.history.isEmpty())
        assertTrue(SearchViewModel(sdk).state.history.isEmpty())
    }
}
