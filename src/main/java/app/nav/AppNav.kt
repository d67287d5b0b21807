/*
 * Builds the app's one navigation graph inside a shared-transition layout, with the reading feed
 * as the start destination. Each destination reads its path arguments from the back stack entry,
 * creates or looks up its view model, and passes its screen callbacks that act on the same
 * NavHostController. Most screen-to-screen moves therefore go through this graph's routes and the
 * shared navigation helpers. The SdkHost is handed to every destination for data, external link
 * routing and default back behavior. The tab set and house-ad filter set are passed through as
 * given to the scaffolds, screens and helpers that use them.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.article.ArticleId
import app.bootstrap.SdkHost
import app.locals.LocalBrandStyle
import app.reader.ReaderViewModel
import app.reader.ReadingScreen
import app.shop.ShopSearchViewModel
import app.ui.components.HouseAdItem
import app.ui.components.Tab

/**
 * Declares every route the app can reach. The caller owns navController and must pass the same
 * instance it uses elsewhere, because all callbacks below navigate through it. tabs decides which
 * bottom tabs exist and whether reading and question screens act as roots; filterHouseAdTypes is
 * forwarded to every navigateToEvent call so ad-driven navigation is filtered the same way on
 * every screen.
 */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalAnimationApi::class)
@Composable
fun AppNav(
    navController: NavHostController,
    tabs: Set<Tab>,
    filterHouseAdTypes: Set<HouseAdItem>,
    filterProfileTypes: Set<HouseAdItem>,
    enableLiveEvents: Boolean,
    host: SdkHost,
    liveAudioEngine: LiveAudioEngine,
    modifier: Modifier = Modifier
) {
    // Gives everything inside a shared transition scope, so screens in the graph can animate
    // shared elements between destinations.
    SharedTransitionLayout(modifier = Modifier.fillMaxSize()) {
        // The graph starts at "reading", so that route is the bottom of the back stack and the
        // destination later targeted by popUpTo(startDestinationId).
        NavHost(
            navController = navController,
            startDestination = "reading",
            modifier = Modifier.fillMaxSize(),
        ) {
            // styledComposable is used only for the start route; all other routes use plain
            // composable with explicit fade transitions or none.
            styledComposable(route = "reading") {
                // Replaces the default pop on system back while this destination is shown. It uses
                // the host's current cache fetch mode and deep link prefix so back from the root
                // behaves like the screen's own back button.
                BackHandler {
                    navController.navigateBackDefault(
                        mode = host.cacheFetcher.mode,
                        deepLinkPrefix = host.cacheStore.deepLinkPrefix,
                    )
                }
                // Read lazily by the view model so it always sees the latest theme
                val theme by rememberUpdatedState(LocalBrandStyle.current)
                // The view model is keyed by the current brand style node path. When that path
                // changes, a separate ReaderViewModel instance is created; with a null path the
                // default class-based key is used.
                val viewModel: ReaderViewModel = viewModel(
                    key = LocalBrandStyle.current.findCurrentNode()?.path,
                    factory = object : ViewModelProvider.Factory {
                        // The factory ignores modelClass and always builds a ReaderViewModel. The
                        // unchecked cast holds only because this call site asks for
                        // ReaderViewModel. The theme lambda reads the delegated state at call time
                        // rather than capturing a value, so a view model that outlives
                        // recompositions does not keep the theme it was created with.
                        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                            @Suppress("UNCHECKED_CAST")
                            return ReaderViewModel(host) { theme } as T
                        }
                    },
                )
                // Reading is passed as the selected tab. Tab changes go through navigateMountedTab
                // with the route from tabRoute. Event items go through navigateToEvent with the
                // same filter set.
                TabScaffold(
                    Tab.Reading,
                    tabs,
                    { tab -> navigateMountedTab(navController, filterHouseAdTypes, tabRoute(tab)) },
                    { item -> navigateToEvent(navController, item, filterHouseAdTypes) },
                ) {
                    ReadingScreen(
                        state = viewModel.uiState,
                        onVisible = viewModel::onVisible,
                        onRefresh = viewModel::refresh,
                        onLoadMore = viewModel::loadMore,
                        onChannelSelect = viewModel::selectChannel,
                        onBackClick = if (tabs.contains(Tab.Reading)) {
                            // When Reading is one of the tabs, the feed is a tab root and gets no
                            // back callback. Otherwise it is reached from elsewhere, and back uses
                            // the same default back navigation as the system handler above.
                            null
                        } else {
                            {
                                navController.navigateBackDefault(
                                    mode = host.cacheFetcher.mode,
                                    deepLinkPrefix = host.cacheStore.deepLinkPrefix,
                                )
                            }
                        },
                        onRetry = viewModel::retry,
                        onArticleClick = { id -> navController.navigateToArticle(ArticleId(id)) },
                        onProfileClick = { navigateMountedTab(navController, filterHouseAdTypes, "mine") },
                        onSearchTrigger = { navController.navigate("search") },
                        onAdClick = { item -> navigateToEvent(navController, item, filterHouseAdTypes) },
                    )
                }
            }

            // The profile destination fades in and out over 200 ms in both push and pop
            // directions.
            composable(
                route = "mine",
                enterTransition = { fadeIn(animationSpec = tween(200)) },
                exitTransition = { fadeOut(animationSpec = tween(200)) },
                popEnterTransition = { fadeIn(animationSpec = tween(200)) },
                popExitTransition = { fadeOut(animationSpec = tween(200)) },
            ) {
                LocalBrandStyle.Content {
                    // The value handed in by LocalBrandStyle.Content supplies the node path that
                    // keys the profile view model. As with the reading feed, a different path
                    // yields a separate ProfileViewModel instance.
                    val state = it.findCurrentNode()?.path
                    val viewModel: ProfileViewModel = viewModel(
                        key = state,
                        factory = ProfileViewModelFactory(host = host),
                    )
                    // onProfileClick is null here because this is already the profile destination.
                    // Article, question and video clicks build their routes through Destinations
                    // helpers. External links and settings leave through the host router and the
                    // SETTINGS route.
                    ProfileScreenWithTabs(
                        viewModel = viewModel,
                        tabs = tabs,
                        onTabChanged = { tab ->
                            navigateMountedTab(navController, filterHouseAdTypes, tabRoute(tab))
                        },
                        onAddClick = { navController.navigate(Destinations.SUBMIT_ARTICLE) },
                        onProfileClick = null,
                        onArticleClick = { id ->
                            navController.navigate(Destinations.articleRoute(id))
                        },
                        onQuestionClick = { articleId, questionId ->
                            navController.navigate(Destinations.questionRoute(articleId, questionId))
                        },
                        onVideoClick = { videoId ->
                            navController.navigate(Destinations.videoDetailRoute(videoId))
                        },
                        onLiveClick = { eventId ->
                            navigateToProfileLiveEvent(
                                navController = navController,
                                eventId = eventId,
                                filterHouseAdTypes = filterHouseAdTypes,
                            )
                        },
                        onFilterChanged = { item ->
                            navigateToEvent(
                                navController = navController,
                                eventItem = item,
                                filterHouseAdTypes = filterHouseAdTypes,
                            )
                        },
                        onExternalLink = { name, url-> host.routerWrapper.open(name, url)  },
                        filterHouseAdTypes = filterHouseAdTypes,
                        onSettingsClick = {
                            navController.navigate(Destinations.SETTINGS)
                        },
                    )
                }
            }

            // The theme is read once per composition and captured, so appThemeProvider returns the
            // theme from the latest composition of this entry.
            composable(Destinations.LIVE_EVENTS_ROOT) {
                val theme = LocalBrandStyle.current
                LiveEventsSection(
                    host = host,
                    liveAudioEngine = liveAudioEngine,
                    onLiveRoomClick = { roomId, bgUrl -> navController.navigate(Destinations.liveRoomRoute(roomId, bgUrl)) },
                    onCreateLiveEvent = { navController.navigate(Destinations.LIVE_EVENTS_CREATE) },
                    appThemeProvider = { theme },
                )
            }

            // The create screen gets only the host and no navigation callbacks.
            composable(Destinations.LIVE_EVENTS_CREATE) {
                CreateLiveEventScreen(
                    host = host,
                )
            }

            // Delegates to LiveRoomNavigationHost, which wraps the live room screen in the brand
            // style and wires its back action to navigateUp.
            composable(Destinations.LIVE_ROOM_ROOT) {
                LiveRoomNavigationHost(
                    host = host,
                    liveAudioEngine = liveAudioEngine,
                    navController = navController,
                )
            }

            // No navArgument is declared for "code". The raw string, which may be null, is read
            // from the entry's arguments and converted by prefixCodeFromRoute.
            composable(Destinations.POSITION_PREFIX_ROOT) { entry ->
                LocalBrandStyle.Content {
                    PrefixPositionScreen(
                        host = host,
                        code = prefixCodeFromRoute(entry.arguments?.getString("code")),
                        onBackClick = { navController.navigateUp() },
                        onArticleClick = { id -> navController.navigate(Destinations.articleRoute(id)) },
                        onBannerClick = { routeType, value -> host.routerWrapper.open(routeType, value) },
                    )
                }
            }

            // SettingsScreen receives the theme value supplied by LocalBrandStyle.Content
            // directly, rather than reading LocalBrandStyle itself.
            composable(Destinations.SETTINGS) {
                LocalBrandStyle.Content { theme ->
                    SettingsScreen(
                        host = host,
                        theme = theme,
                        onBackClick = { navController.navigateUp() }
                    )
                }
            }

            // videoId is typed as a string argument; orEmpty below means the screen always
            // receives a non-null id even when the argument is absent.
            composable(
                route = Destinations.VIDEO_DETAIL_ROOT,
                arguments = listOf(
                    navArgument("videoId") {
                        type = NavType.StringType
                    },
                ),
            ) { entry ->
                val videoId = entry.arguments?.getString("videoId").orEmpty()
                LocalBrandStyle.Content {
                    VideoDetailScreen(
                        videoId = videoId,
                        host = host,
                        onBackClick = { navController.navigateUp() },
                        onAddQuestion = { articleId, questionId ->
                            navController.navigate(Destinations.questionRoute(articleId, questionId))
                        },
                        filterHouseAdTypes = filterHouseAdTypes,
                        onAdClick = { item -> navigateToEvent(navController, item, filterHouseAdTypes) },
                    )
                }
            }

            // articleId and docId are nullable and docType defaults to "ARTICLE". The ?: fallback
            // below covers entries whose arguments bundle is null. Transitions are 180 ms fades,
            // matching the article and editor pick routes.
            composable(
                route = QUESTION_PREROUTE,
                arguments = listOf(
                    navArgument("articleId") { nullable = true },
                    navArgument("docId") { nullable = true },
                    navArgument("docType") { defaultValue = "ARTICLE" },
                ),
                enterTransition = { fadeIn(animationSpec = tween(180)) },
                exitTransition = { fadeOut(animationSpec = tween(180)) },
                popEnterTransition = { fadeIn(animationSpec = tween(180)) },
                popExitTransition = { fadeOut(animationSpec = tween(180)) },
            ) { entry ->
                LocalBrandStyle.Content {
                    // Only when more than one tab exists does the bottom bar move its floating
                    // button up and let a submit return to ROUTE_LIST_SCREEN; with a single tab
                    // both flags are false.
                    QuestionNavigationHost(
                        host = host,
                        articleId = entry.arguments?.getString("articleId"),
                        docId = entry.arguments?.getString("docId"),
                        docType = entry.arguments?.getString("docType") ?: "ARTICLE",
                        bottom = {
                            QuestionScreenBottom(
                                host = host,
                                floatingBtnTop = tabs.size > 1,
                                bannerReserveMaxHeight = null,
                                filterHouseAdTypes = filterHouseAdTypes,
                                onBannerClick = { name, url ->
                                    host.routerWrapper.open(name, url)
                                },
                                onSubmitToRoot = tabs.size > 1,
                                rootRoute = Destinations.ROUTE_LIST_SCREEN,
                                onAdClick = { item ->
                                    navigateToEvent(navController, item, filterHouseAdTypes)
                                },
                            )
                        },
                        onBackClick = { navController.navigateUp() },
                        onArticleClick = { id ->
                            if (id == null) {
                                // A null id means there is no article to open, so the question
                                // flow just returns to the previous destination.
                                navController.navigateUp()
                            } else {
                                // Opening an article from a question clears the stack down to the
                                // start destination first, so the article sits directly above the
                                // reading feed rather than above the question flow.
                                navController.navigate(Destinations.articleRoute(id)) {
                                    // popUpTo without inclusive keeps the start destination itself
                                    // on the stack.
                                    popUpTo(navController.graph.startDestinationId)
                                    // Prevents a second copy of the article route if it is already
                                    // on top after the pop.
                                    launchSingleTop = true
                                    // Restores state for this route only if an earlier navigation
                                    // saved it with saveState; otherwise the article starts fresh.
                                    restoreState = true
                                }
                            }
                        },
                        focusBinderStore = entry.sharedViewModel<QuestionFocusBinderStore>(navController),
                    )
                }
            }

            // Unlike most routes, the article detail screen is not wrapped in
            // LocalBrandStyle.Content. onAddQuestion receives a complete route string from the
            // screen and navigates to it unchanged.
            composable(
                route = Destinations.ARTICLE_DETAIL_ROOT,
                arguments = listOf(
                    navArgument("articleId") {
                        type = NavType.StringType
                    },
                ),
                enterTransition = { fadeIn(animationSpec = tween(180)) },
                exitTransition = { fadeOut(animationSpec = tween(180)) },
                popEnterTransition = { fadeIn(animationSpec = tween(180)) },
                popExitTransition = { fadeOut(animationSpec = tween(180)) },
            ) { entry ->
                val articleId = entry.arguments?.getString("articleId").orEmpty()
                ArticleDetailScreen(
                    articleId = articleId,
                    host = host,
                    onBackClick = { navController.navigateUp() },
                    onAddQuestion = { route -> navController.navigate(route) },
                    onAdClick = { item -> navigateToEvent(navController, item, filterHouseAdTypes) },
                    filterHouseAdTypes = filterHouseAdTypes,
                )
            }

            // editorPickId defaults to "default" and is the only argument read below; roomId is
            // declared nullable with a null default.
            composable(
                route = Destinations.EDITOR_PICK_ROOT,
                arguments = listOf(
                    navArgument("editorPickId") { defaultValue = "default" },
                    navArgument("roomId") { nullable = true; defaultValue = null },
                ),
                enterTransition = { fadeIn(animationSpec = tween(180)) },
                exitTransition = { fadeOut(animationSpec = tween(180)) },
                popEnterTransition = { fadeIn(animationSpec = tween(180)) },
                popExitTransition = { fadeOut(animationSpec = tween(180)) },
            ) { entry ->
                LandingScreen(
                    itemId = entry.arguments?.getString("editorPickId") ?: "default",
                    host = host,
                    onBackClick = { navController.navigateUp() },
                    onArticleClick = { articleId ->
                        navController.navigate(Destinations.articleRoute(articleId))
                    },
                    onAdClick = { item -> navigateToEvent(navController, item, filterHouseAdTypes) },
                )
            }

            // The search route is reached from the reading feed's search trigger and returns with
            // navigateUp.
            composable("search") {
                // No key is given, so the view model is stored under its class-based default key
                // for this back stack entry. The factory ignores modelClass and always builds
                // ShopSearchViewModel.
                val viewModel: ShopSearchViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                            @Suppress("UNCHECKED_CAST")
                            return ShopSearchViewModel(host = host) as T
                        }
                    },
                )
                // Collects the view model's state so this entry recomposes whenever a new state
                // value is emitted.
                val state by viewModel.state.collectAsState()

                // Product clicks leave the graph through the host router instead of this
                // NavHostController.
                ShopSearchScreenContent(
                    state = state,
                    currentTheme = LocalBrandStyle.current,
                    onBackClick = { navController.navigateUp() },
                    onLoadMore = viewModel::loadMore,
                    onKeywordChange = viewModel::onKeywordChange,
                    onSubmitSearch = viewModel::submit,
                    onClearHistory = viewModel::clearHistory,
                    onReload = viewModel::refresh,
                    onProductClick = { route, url -> host.routerWrapper.open(route, url)  }
                )
            }
        }
    }
}

/**
 * Wraps LiveRoomScreen in the brand style scope and gives it the theme through a provider lambda.
 * Back is wired to navigateUp on the shared controller.
 */
@Composable
private fun LiveRoomNavigationHost(
    host: SdkHost,
    liveAudioEngine: LiveAudioEngine,
    navController: NavHostController,
) {
    // The theme parameter comes from LocalBrandStyle.Content and is captured by appThemeProvider.
    // Each recomposition of this scope supplies a new lambda holding the current value.
    LocalBrandStyle.Content { theme->
            LiveRoomScreen(
                host = host,
                liveAudioEngine = liveAudioEngine,
                onBack = { navController.navigateUp() },
                appThemeProvider = { theme },
            )

    }
}
