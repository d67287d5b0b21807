/*
 * Builds the task search page. The screen owns every piece of search state as remembered
 * MutableStates and hands the same objects both to TaskSearchContent for rendering and to
 * loadSearchPage for fetching, so each write is seen by both. The first load runs once per api in
 * a LaunchedEffect. loadSearchPage launches its request in the screen's coroutine scope and uses
 * the loading flags to keep requests from overlapping. It then replaces or appends the task list
 * and clears all three busy flags.
 */
package app.ui.task

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.model.ListFilter
import app.model.TaskItem
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 任务搜索页：关键词、业务分类与分页，状态都交给 TaskSearchContent。 */
@Composable
fun TaskSearchScreen(
    api: TaskApi,
    onBack: () -> Unit,
    onOpenTask: (String) -> Unit,
    onOpenProvider: (String) -> Unit,
) {
    // The scope is tied to this composition, so requests launched through it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val selectedFilter = remember { mutableStateOf<String?>(null) }
    val filters = remember { mutableStateOf<List<ListFilter>>(emptyList()) }
    val categories = remember { mutableStateOf<List<ListFilter>>(emptyList()) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val tasks = remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    val loadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    // Keyed on api only: the content object is rebuilt for a new api, but otherwise keeps the
    // onOpenTask lambda it captured first, across recompositions.
    val content = remember(api) {
        TaskSearchContent(
            scope, api, keyword, selectedFilter, filters, categories, selectedCategory, loading, refreshing,
            errorMessage, tasks, loadingMore, page, onItemClick = { onOpenTask(it.id) }
        )
    }
    // The first page (no keyword) also brings the category chips.
    LaunchedEffect(api) {
        // With reset = true and the default pageNumber of 1, this is a first-page load, so it
        // raises loading rather than loadingMore.
        loadSearchPage(
            scope, selectedFilter, filters, keyword, categories, selectedCategory,
            loading, refreshing, errorMessage, tasks, loadingMore, api, page, reset = true
        )
    }
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "搜索任务", onBack = onBack)
        ScrollColumn { content.buildContent(this) }
    }
}

/**
 * Loads one page of the search. reset (a new search) and page 1 replace the list; a later page is
 * appended. Categories come from the page's filters, so the chips follow the server.
 */
internal fun loadSearchPage(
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
    page: MutableState<Int>,
    reset: Boolean = false,
    pageNumber: Int = 1,
) {
    // One request at a time.
    if (loading.value || loadingMore.value) return
    // For example, reset=false with pageNumber=3 gives first=false, so the new items are appended.
    // reset=true replaces the list whatever pageNumber is.
    val first = reset || pageNumber == 1
    // Only one of the two flags is raised, and the guard above checks both. A load-more therefore
    // cannot start while a first page is in flight, and the reverse holds too.
    if (first) loading.value = true else loadingMore.value = true
    errorMessage.value = null
    scope.launch {
        // The keyword is trimmed and a blank one becomes null, so a search made only of spaces
        // lists tasks with no keyword. The state values are read when the coroutine runs, not when
        // loadSearchPage is called.
        val result = api.listTasks(
            scope = selectedFilter.value,
            page = pageNumber,
            q = keyword.value.trim().ifBlank { null },
            taskType = selectedCategory.value,
        )
        when (result) {
            is Result.Success -> {
                val data = result.value
                // Appended pages are merged by id, keeping the first copy, so a task that shifted
                // between pages is not shown twice.
                tasks.value = if (first) data.items else (tasks.value + data.items).distinctBy { it.id }
                // The page number stored is the one the server reports, not the pageNumber that
                // was requested.
                page.value = data.page
                // An empty filter list leaves the previous category chips in place.
                if (data.filters.isNotEmpty()) categories.value = data.filters
            }
            is Result.Failure -> errorMessage.value = ErrorMapper.toMessage(result.error)
        }
        // All three flags clear on both success and failure, including refreshing, which this
        // function only ever clears and never sets.
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}
