/*
 * Renders the task search screen from MutableState objects passed in: a search form, optional
 * category chips, error text, a loading skeleton, task cards, an empty state and a pagination
 * footer. Submit, chip selection and load more go through companion helpers, and each helper hands
 * the same shared states to loadSearchPage. Submit reloads with reset = true. A chip change first
 * rewrites selectedCategory. Load more asks for the next page number.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.auth.TaskApi
import app.model.ListFilter
import app.model.TaskItem
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIcon
import app.ui.components.AppSearchForm
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.emptyState
import app.ui.components.filterRow
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the states it reads while composing, plus the scope used for loads, and passes all of them
 * on to the companion helpers on each user action. The caller supplies every one of them.
 */
internal class TaskSearchContent(
    private val coroutineScope: CoroutineScope,
    private val api: TaskApi,
    private val keyword: MutableState<String>,
    private val selectedFilter: MutableState<String?>,
    private val filters: MutableState<List<ListFilter>>,
    private val categories: MutableState<List<ListFilter>>,
    private val selectedCategory: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val tasks: MutableState<List<TaskItem>>,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val onItemClick: (TaskItem) -> Unit
) {
    /**
     * Lays the screen out in one full-width column with spacing12 between children. The order of
     * the blocks below is their on-screen order.
     */
    @Composable
    fun buildContent(scope: ColumnScope) {
        with(scope) {
            val modifier = Modifier.fillMaxWidth()
            val vertical = Arrangement.spacedBy(Dimens.spacing12)
            Column(modifier = modifier, verticalArrangement = vertical) {
                // Submitting is disabled while loading is true, so the form cannot start a second
                // full reload during one.
                AppSearchForm(
                    keyword = readStringField(keyword),
                    placeholder = "输入任务名称",
                    onKeywordChange = { onKeywordChanged(keyword, it) },
                    onSubmit = {
                        reloadAll(
                            coroutineScope, selectedFilter, filters, keyword, categories, selectedCategory,
                            loading, refreshing, errorMessage, tasks, loadingMore, api, page
                        )
                    },
                    enabled = !readFlag(loading)
                )
                // The chip row is left out entirely when there are no categories.
                if (readListField(categories).isNotEmpty()) {
                    // The first chip is "all", so indexOfFirst is shifted by one. If no category
                    // matches or none is selected, -1 + 1 gives 0 and "all" is highlighted. With
                    // categories [A, B] and B selected, the index is 1 + 1 = 2.
                    filterRow(
                        items = listOf("全部") + readListField(categories).map { it.label },
                        selectedIndex = readListField(categories).indexOfFirst { it.key == readStringValue(selectedCategory) } + 1,
                        onSelected = {
                            reloadTasks(
                                categories, selectedCategory, coroutineScope, selectedFilter, filters, keyword,
                                loading, refreshing, errorMessage, tasks, loadingMore, api, page, it
                            )
                        }
                    )
                }
                readTextField(errorMessage)?.let { Text(it, color = AppTheme.colors.text, style = AppTheme.type.body) }
                // The skeleton appears only on a first load: loading, no tasks yet, and no pull
                // refresh under way.
                if (readFlag(loading) && readListValue(tasks).isEmpty() && !readActiveFlag(refreshing)) {
                    PageSkeleton(icon = AppIcon.Task)
                }
                readListValue(tasks).forEach { item -> renderTaskCard(item = item, onClick = { onItemClick(item) }) }
                // The empty state appears only when nothing is loading, the list is empty and
                // there is no error to show instead.
                if (!readFlag(loading) && readListValue(tasks).isEmpty() && readTextField(errorMessage) == null) {
                    emptyState(title = "暂无符合条件的任务", text = "试试其他关键词或业务分类")
                }
                // The footer appears when tasks exist, a further page is loading, or an error is
                // set, so it can offer a retry.
                if (readListValue(tasks).isNotEmpty() || readEnabled(loadingMore) || readTextField(errorMessage) != null) {
                    PaginationFooter(
                        readEnabled(loadingMore),
                        readFlag(loading),
                        readTextField(errorMessage),
                        readIntState(page),
                        onLoadMore = {
                            loadMore(
                                tasks, page, coroutineScope, selectedFilter, filters, keyword, categories,
                                selectedCategory, loading, refreshing, errorMessage, loadingMore, api
                            )
                        }
                    )
                }
            }
        }
    }

    companion object {
        private fun onKeywordChanged(state: MutableState<String>, it: String): Unit {
            writeStringValue(state, it)
        }

        /**
         * Index 0 makes getOrNull(-1) return null, which clears the category, as does any index
         * past the end. With categories [A, B], index 2 selects B.
         */
        private fun reloadTasks(
            categories: MutableState<List<ListFilter>>,
            selectedCategory: MutableState<String?>,
            scope: CoroutineScope,
            selectedFilter: MutableState<String?>,
            filters: MutableState<List<ListFilter>>,
            keyword: MutableState<String>,
            loading: MutableState<Boolean>,
            refreshing: MutableState<Boolean>,
            errorMessage: MutableState<String?>,
            tasks: MutableState<List<TaskItem>>,
            loadingMore: MutableState<Boolean>,
            api: TaskApi,
            page: MutableState<Int>,
            index: Int
        ) {
            // Index 0 is the "all" chip, so the category list is offset by one
            writeStringField(selectedCategory, readListField(categories).getOrNull(index - 1)?.key)
            // No reset or page number is passed, so this call relies on loadSearchPage's defaults
            // for both.
            loadSearchPage(
                scope, selectedFilter, filters, keyword, categories, selectedCategory,
                loading, refreshing, errorMessage, tasks, loadingMore, api, page
            )
        }

        /**
         * Used by the search form's submit. This is the only helper that passes reset = true.
         */
        private fun reloadAll(
            scope: CoroutineScope,
            selectedFilter: MutableState<String?>,
            filters: MutableState<List<ListFilter>>,
            keyword: MutableState<String>,
            categories: MutableState<List<ListFilter>>,
            selectedCategory: MutableState<String?>,
            loading: MutableState<Boolean>,
            refreshing: MutableState<Boolean>,
            errorMessage: MutableState<String?>,
            tasks: MutableState<List<TaskItem>>,
            loadingMore: MutableState<Boolean>,
            api: TaskApi,
            page: MutableState<Int>
        ) {
            loadSearchPage(
                scope, selectedFilter, filters, keyword, categories, selectedCategory,
                loading, refreshing, errorMessage, tasks, loadingMore, api, page,
                reset = true
            )
        }

        private fun loadMore(
            tasks: MutableState<List<TaskItem>>,
            page: MutableState<Int>,
            scope: CoroutineScope,
            selectedFilter: MutableState<String?>,
            filters: MutableState<List<ListFilter>>,
            keyword: MutableState<String>,
            categories: MutableState<List<ListFilter>>,
            selectedCategory: MutableState<String?>,
            loading: MutableState<Boolean>,
            refreshing: MutableState<Boolean>,
            errorMessage: MutableState<String?>,
            loadingMore: MutableState<Boolean>,
            api: TaskApi
        ) {
            // When tasks are already shown it asks for the page after the current one, so page 3
            // becomes 4. With an empty list it starts again at page 1.
            loadSearchPage(
                scope, selectedFilter, filters, keyword, categories, selectedCategory,
                loading, refreshing, errorMessage, tasks, loadingMore, api, page,
                pageNumber = if (readListValue(tasks).isNotEmpty()) 1 + readIntState(page) else 1
            )
        }
    }
}
