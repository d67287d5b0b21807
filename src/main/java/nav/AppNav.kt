/*
 * Builds the app's root screen: a NavHost that starts at "splash" and binds each route string
 * through styledComposable to a content object from app.nav, with the nav controller, the SDK host
 * and, for some routes, the visible tabs passed in. The host sits in a Column under an offline
 * banner. After it, a Box stacks the invite-link prompt, the new-user reward prompt, the update
 * dialog, the QuaviFen dialogs and the message host on top, in that order. A single
 * AppMessageState is shared as LocalAppMessage and is also handed to the notification collector,
 * QuaviFen and some screens. The current back-stack route decides which prompts may show.
 */
package nav

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.bootstrap.LocalSdkHost
import app.locals.LocalBrandStyle
import app.nav.ArgRouteContent
import app.nav.AppNavComposableSingletons
import app.nav.ArgumentScreenContent
import app.nav.ArticleDestination
import app.nav.BindNavDestination
import app.nav.BindRouteContent
import app.nav.BottomBarContent
import app.nav.CalendarRoute
import app.nav.DismissAdapter
import app.nav.DismissReaderFunction
import app.nav.ComposableRegistry
import app.nav.DashboardScreen
import app.nav.EnrollmentsListContent
import app.nav.FamilyRouteContent
import app.nav.FeedbackDetailDestination
import app.nav.FeedbackNavContent
import app.nav.FeedbackNewDestination
import app.nav.FilterDestination
import app.nav.HomeDestination
import app.nav.InviteListRoute
import app.nav.InviteScreen
import app.nav.ItemDetailScreen
import app.nav.MineScreen
import app.nav.NavGraphContent
import app.nav.NotificationCollector
import app.nav.NavRouteContent
import app.nav.OnboardingNavContent
import app.nav.OrderDetailScreen
import app.nav.PlaceholderScreen
import app.nav.ReadingDestination
import app.nav.ScreenRoute
import app.nav.SettingsNavGraph
import app.nav.SettingsScreen
import app.nav.ShopAddressesScreen
import app.nav.ShopCategoryScreen
import app.nav.ShopCategoryScreen2
import app.nav.ShopScreen
import app.nav.SingleTopNavContent
import app.nav.StartReaderFunction
import app.nav.StyledComposableContent
import app.nav.StyledContent
import app.nav.StyledContentLambda
import app.nav.ViewModelNavContent
import app.nav.ViewModelScreenContent
import app.nav.WalletDestination
import app.nav.WechatLoginRoute
import app.nav.WechatLoginScreen
import app.nav.familyListScreen
import app.nav.mineScreen
import app.nav.styledComposable
import app.invite.InviteLinkPrompt
import app.invite.NewUserRewardPromptHost
import app.quavifen.QuaviFenController
import app.ui.components.AppMessageHost
import app.ui.components.AppMessageState
import app.ui.components.LocalAppMessage
import app.ui.components.QuaviFenDialog
import app.ui.components.QuaviFenLedgerDialog
import app.ui.components.filterVisibleTabs
import kotlinx.coroutines.Job
import ui.update.UpdateDialog
import kotlin.jvm.internal.Ref

/**
 * 应用的根导航：从启动页开始，登记应用里跳转到的每个路由，各由 app.nav 中对应的页面内容渲染。
 * 底部标签由各标签页自己的 TabScaffold 绘制；这里给出当前可见的标签集合。
 */
@Composable
fun AppNav(url: String?) {
    // The SDK host supplies the session, network, invite, update and realtime flows read below. It
    // is the key for the QuaviFen remember and for the LaunchedEffect, so a different host
    // rebuilds both.
    val sdk = LocalSdkHost.current
    val context = LocalContext.current
    // One controller is remembered across recompositions, and every destination and overlay
    // navigates through it.
    val controller = rememberNavController()
    // The message state is remembered once, so queued messages survive recomposition. Screens read
    // it through LocalAppMessage, and the collector, QuaviFen and ItemDetailScreen also receive it
    // directly.
    val message = remember { AppMessageState() }
    val scope = rememberCoroutineScope()
    // The controller is keyed on sdk, so a new host gets a new controller. onMessage drops null
    // messages and shows the rest. The scope it receives is cancelled when AppNav leaves
    // composition.
    val quaviFen = remember(sdk) { QuaviFenController(sdk, scope, onMessage = { it?.let(message::show) }) }
    // The registry is remembered once and is the first argument of every styledComposable call
    // below.
    val registry = remember { ComposableRegistry() }
    // This is recomputed on every recomposition, not remembered. It takes the brand style's tab
    // entries, filters them against the session's feature set, maps each to its tab, and collapses
    // duplicates with toSet.
    val tabs = LocalBrandStyle.current.filterVisibleTabs(sdk.sessionState.featureSet).map { it.tab }.toSet()
    // These are the route strings of the visible tabs, for destinations that take routes rather
    // than tab objects.
    val tabRoutes = tabs.map { it.route }.toSet()
    // One argument list is shared by every route with an {id} placeholder, and the value is read
    // as a String. shopOrder names its placeholder orderNo, so it declares its own list.
    val id = listOf(navArgument("id") { type = NavType.StringType })
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and the
    // value here is used only by the banner check below.
    val online by sdk.networkStatus.isConnected.collectAsStateWithLifecycle()
    // This is non-null while an invite code waits. It decides whether the invite prompt shows and
    // sets the reward prompt's enabled flag to false.
    val pendingInviteCode by sdk.inviteLinkStore.pendingCode.collectAsStateWithLifecycle()
    // This is the route pattern of the top entry, e.g. "article/{id}" rather than the filled-in
    // path. It is null until the graph has a destination, which keeps the invite prompt hidden.
    val currentRoute = controller.currentBackStackEntryAsState().value?.destination?.route
    // The QuaviFen dialog sets this to a ledger id, and any non-null value opens the ledger
    // dialog.
    var ledgerId by remember { mutableStateOf<String?>(null) }
    // Null means no prompt; any non-null value is shown by UpdateDialog below.
    val updatePrompt by sdk.updateManager.stateFlow.collectAsStateWithLifecycle()

    // Realtime notices (invite income, feedback replies) become messages.
    LaunchedEffect(sdk) {
        // A new collector is built for each run of the effect, with an empty list, an empty Job
        // reference and the effect's own scope. Its state therefore starts fresh when sdk changes
        // and stops with the effect.
        sdk.realtime.messageFlow.collect(NotificationCollector(mutableListOf(), Ref.ObjectRef<Job?>(), this, sdk, message))
    }

    // Every screen and overlay below reads the same message state through this local.
    CompositionLocalProvider(LocalAppMessage provides message) {
        // Later children of the Box draw over earlier ones, so the overlays composed after the
        // Column sit above the screens, aligned to the bottom centre.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
          Column(Modifier.fillMaxSize()) {
            // The banner shows only when the connection flag equals false; any other value hides
            // it. Its content is a prebuilt lambda.
            AnimatedVisibility(visible = online == false, content = AppNavComposableSingletons.visibilityContent)
            // weight(1f) gives the host whatever height the banner leaves, so the banner pushes
            // the screens down instead of covering them. The start route must match one registered
            // below.
            NavHost(navController = controller, startDestination = "splash", modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Content objects are called in several shapes: a member taking the scope and the
                // entry, an invoke operator, an extension brought in through with, or a plain
                // call. Each receives the back-stack entry as it.
                styledComposable(registry, "splash") { OnboardingNavContent(controller, context, sdk).renderOnboardingScreen(this, it) }
                // Of all the destinations, only home gets the tab routes, QuaviFen, the context
                // and the message state together.
                styledComposable(registry, "home") { HomeDestination(controller, tabRoutes, sdk, quaviFen, context, message).renderScreen(this, it) }
                // Here the visible tab set is passed as both the first and third argument.
                styledComposable(registry, "tasks") { with(StyledContentLambda(tabs, controller, tabs, sdk, quaviFen)) { RenderStyled(it) } }
                styledComposable(registry, "reading") { ReadingDestination(controller, sdk, tabs).Content(this, it) }
                styledComposable(registry, "shop") { ShopCategoryScreen(it, controller, sdk, tabs, tabs) }
                styledComposable(registry, "mine") { StyledContent(controller, tabs, sdk, it) }
                styledComposable(registry, "wallet") { WalletDestination(controller, sdk, tabRoutes).Content(this, it) }
                styledComposable(registry, "walletTx") { FilterDestination(tabRoutes, controller, sdk).Content(this, it) }
                styledComposable(registry, "signIn") { CalendarRoute(controller, sdk)(this, it) }
                styledComposable(registry, "invite") { WechatLoginRoute(controller, sdk).content(this, it) }
                styledComposable(registry, "inviteDetail") { InviteListRoute(controller, sdk).content(this, it) }
                styledComposable(registry, "newUserReward") { ViewModelNavContent(controller, sdk).composeContent(this, it) }
                styledComposable(registry, "wechatLogin") { mineScreen(controller, tabRoutes, sdk)(this, it) }
                styledComposable(registry, "bindPhone") { MineScreen(controller, tabs, sdk)(this, it) }
                styledComposable(registry, "bindWechat") { DashboardScreen(controller, sdk).Content(this, it) }
                styledComposable(registry, "identity") { WechatLoginScreen(controller, sdk).ShowContent(this, it) }
                styledComposable(registry, "profileEdit") { BindNavDestination(controller, sdk).Content(this, it) }
                styledComposable(registry, "settings") { SettingsNavGraph(controller, sdk).renderSettings(this, it) }
                styledComposable(registry, "deleteAccount") { SettingsScreen(controller, sdk)(this, it) }
                styledComposable(registry, "about") { FeedbackNavContent(sdk, controller).composeContent(this, it) }
                styledComposable(registry, "channel") { InviteScreen(controller, sdk).Content(this, it) }
                styledComposable(registry, "family") { StyledComposableContent(controller, sdk).StyledContent(this, it) }
                // The {id} segment of the navigated path reaches familyListScreen through the
                // entry's arguments as a String.
                styledComposable(registry, "family/member/{id}", id) { familyListScreen(controller, sdk)(this, it) }
                styledComposable(registry, "scan") { FamilyRouteContent(controller, sdk).content(this, it) }
                styledComposable(registry, "feedback") { NavRouteContent(controller, sdk).Content(this, it) }
                styledComposable(registry, "feedbackNew") { FeedbackNewDestination(context, controller, sdk).renderScreen(this, it) }
                styledComposable(registry, "feedback/{id}", id) { FeedbackDetailDestination(controller, sdk).Content(this, it) }
                styledComposable(registry, "messages") { with(ViewModelScreenContent(controller, sdk)) { Content(it) } }
                styledComposable(registry, "message/{id}", id) { with(ArgumentScreenContent(controller, sdk)) { Content(it) } }
                styledComposable(registry, "banner/{id}", id) { ArgRouteContent(controller).content(this, it) }
                styledComposable(registry, "article/{id}", id) { ArticleDestination(controller, sdk, tabs).Content(this, it) }
                styledComposable(registry, "search") { ScreenRoute(controller, sdk)(this, it) }
                styledComposable(registry, "enrollments") { NavGraphContent(sdk, controller, tabRoutes).content(this, it) }
                // ItemDetailScreen is called directly with the entry, the context and the message
                // state, not through a content object.
                styledComposable(registry, "enrollment/{id}", id) { ItemDetailScreen(sdk, controller, context, message, it) }
                styledComposable(registry, "task/{id}", id) { BindRouteContent(controller, sdk).renderContent(this, it) }
                styledComposable(registry, "task-search") { with(BottomBarContent(sdk, controller)) { Content(it) } }
                styledComposable(registry, "task-work") { with(EnrollmentsListContent(sdk, controller)) { Content(it) } }
                // This destination receives neither the scope nor the entry.
                styledComposable(registry, "shopSearch") { ShopCategoryScreen2(sdk, controller) }
                styledComposable(registry, "shopProduct/{id}", id) { ShopScreen(controller, sdk, tabs)(this, it) }
                styledComposable(registry, "shopOrders") { ShopAddressesScreen(controller, sdk).ShowContent(this, it) }
                // This route's placeholder is orderNo, so the shared id list would not match it;
                // its argument is declared inline.
                styledComposable(
                    registry, "shopOrder/{orderNo}", listOf(navArgument("orderNo") { type = NavType.StringType }),
                ) { OrderDetailScreen(controller, sdk).ShowContent(this, it) }
                styledComposable(registry, "shopAddresses") { PlaceholderScreen(controller, sdk).Content(this, it) }
                // The four coupon routes share SingleTopNavContent and differ only by the third
                // string. Each recomposition builds a new instance.
                styledComposable(registry, "coupons") { with(SingleTopNavContent(controller, sdk, "activities")) { Content(it) } }
                styledComposable(registry, "coupon/{id}", id) { with(SingleTopNavContent(controller, sdk, "activity")) { Content(it) } }
                styledComposable(registry, "coupon-claim/{id}", id) { with(SingleTopNavContent(controller, sdk, "claim")) { Content(it) } }
                styledComposable(registry, "coupon-claims") { with(SingleTopNavContent(controller, sdk, "claims")) { Content(it) } }
            }
          }
            // An invite link waits for the launch flow; the prompt clears the pending code itself.
            pendingInviteCode?.let { code ->
                if (currentRoute != null && currentRoute != "splash" && currentRoute != "wechatLogin") {
                    // The prompt shows only once a route is known and that route is neither splash
                    // nor wechatLogin. Its onLogin goes to wechatLogin, which then hides it.
                    InviteLinkPrompt(sdk, code, onLogin = { controller.navigate("wechatLogin") }, onMessage = message::show)
                }
            }
            // The reward prompt shows only on home. It is disabled while an invite code is
            // pending, so the two prompts are not offered together. Visibility changes are
            // ignored, and claiming navigates to newUserReward.
            NewUserRewardPromptHost(
                sdk,
                visible = currentRoute == "home",
                enabled = pendingInviteCode == null,
                onVisibilityChanged = {},
                onClaim = { controller.navigate("newUserReward") },
            )
            // The update prompt comes from the launch check and from settings; a forced one cannot be left.
            updatePrompt?.let { prompt ->
                UpdateDialog(
                    prompt,
                    onLater = DismissAdapter(sdk.updateManager),
                    onDismiss = DismissReaderFunction(sdk.updateManager),
                    onUpdate = StartReaderFunction(sdk.updateManager),
                )
            }
            // The dialog is always composed, and what it shows is up to the controller. Picking a
            // ledger stores its id, which opens the ledger dialog on the next line.
            QuaviFenDialog(quaviFen, onLedger = { ledgerId = it })
            // The close callback sets ledgerId back to null, which drops this dialog from
            // composition.
            ledgerId?.let { ledger -> QuaviFenLedgerDialog(sdk, ledger) { ledgerId = null } }
            // It is composed last in the Box, so messages draw above the other children of this
            // Box.
            AppMessageHost(message)
        }
    }
}
