/*
 * Builds the app's object graph in declaration order. Property initializers run top to bottom, so
 * each service is created only after everything it receives, and init runs last, once every member
 * exists. Services share instances: session feeds the session state, style cache, ApiClient, auth
 * service and others, and apiClient feeds every repository. The getters at the end create no
 * objects; they return those same instances under further names.
 */
package app.bootstrap

import android.app.Application
import app.ads.AdEventQueue
import app.ads.AdLoader
import app.ads.AdManager
import app.api.ApiClient
import app.auth.AdsRepository
import app.auth.ChannelRepository
import app.auth.ConfigRepository
import app.auth.CouponService
import app.auth.DefaultAuthService
import app.auth.FamilyApi
import app.auth.FeedbackRepository
import app.auth.InviteRepository
import app.auth.NotificationRepository
import app.auth.ReadingRepository
import app.auth.ShopService
import app.auth.SignInRepository
import app.auth.TaskApi
import app.auth.WalletRepository
import app.auth.WechatRepository
import app.config.AppConfig
import app.invite2.AdSession
import app.invite2.InviteLinkStore
import app.invite2.RealtimeSocket
import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.OnboardingConfig
import app.network.NetworkStatusMonitor
import app.quavifen.RewardNotifier
import app.risk.RiskSignalDetector
import app.update.UpdateManager
import app.wechat.WechatAuth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import reward.RewardFlow
import reward.RewardGate

/**
 * The app's container, created once in AdApp.onCreate: the session store, the ApiClient with its
 * refresh and account-invalid handlers, every repository and the background parts. Each service
 * is one member; the getters at the end give the other names the screens reach it by.
 */
class SdkHost(val application: Application) {
    /**
     * Must stay above every member that takes it, since they all receive this one instance.
     */
    val session = AdSession(application)
    val sessionState = SessionState(session)
    val styleCache = StyleCache(session)
    internal val inviteLinkStore = InviteLinkStore(application)
    /**
     * Its refresh and account-invalid handlers are assigned only in init, so they are not yet set
     * while the constructors below run.
     */
    val apiClient = ApiClient(session)
    /**
     * The RiskSignalDetector is created here and handed only to the auth service; no other member
     * holds it.
     */
    val authService = DefaultAuthService(apiClient, session, sessionState, RiskSignalDetector(application))

    /**
     * Declared before adsRepository, whose bound reference adEventQueue::applyConfig captures this
     * instance when the repository is built.
     */
    val adEventQueue = AdEventQueue(application, apiClient, session)
    val adsRepository = AdsRepository(apiClient, adEventQueue::applyConfig)
    val configRepository = ConfigRepository(apiClient, session, sessionState, styleCache)
    val walletRepository = WalletRepository(apiClient, session)
    val taskApi = TaskApi(apiClient)
    val shopService = ShopService(apiClient)
    val readingRepository = ReadingRepository(apiClient)
    val familyApi = FamilyApi(apiClient)
    val feedbackRepository = FeedbackRepository(apiClient)
    val wechatRepository = WechatRepository(apiClient)
    internal val signInRepository = SignInRepository(apiClient)
    val inviteRepository = InviteRepository(apiClient)
    val channelRepository = ChannelRepository(apiClient)
    val notificationRepository = NotificationRepository(apiClient)
    val couponService = CouponService(apiClient)

    val realtime = RealtimeSocket(apiClient, session)
    val networkStatus = NetworkStatusMonitor(application)
    val updateManager = UpdateManager(application)
    val wechatAuth = WechatAuth(application)

    val rewardNotifier = RewardNotifier(application)
    /**
     * A single gate, shared by adLoader and returned by the retryPolicy getter.
     */
    val rewardGate = RewardGate()
    /**
     * adManager, adLoader and rewardFlow build on one another, in this order.
     */
    val adManager = AdManager(application, adsRepository, authService, session)
    val adLoader = AdLoader(adManager, rewardGate, session, adEventQueue)
    /**
     * The lambda looks up the reward status through adsRepository on each call, passing the token
     * through unchanged.
     */
    val rewardFlow = RewardFlow(adLoader, { token -> adsRepository.fetchRewardStatus(token) }, rewardNotifier)

    /** Emitted after a reward box is opened or a reward lands; reward entries reload on it. */
    val quaviFenEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Runs after every property initializer above, so authService and session exist when the
     * handlers are assigned. The handlers themselves run only when ApiClient calls them.
     */
    init {
        // A retryable failure (expired token) refreshes the session of the user still stored,
        // which starts a guest session when that user's token is no longer accepted.
        apiClient.refreshHandler = { authService.refreshSession(session.currentUserId().orEmpty()) }
        // 20010: the account is banned; the reason is kept so no new guest session is started.
        apiClient.accountInvalidHandler = { message -> session.blockReason = message }
    }

    /**
     * Calls OnboardingConfig.load on every call; the host does not keep the result.
     */
    fun loadOnboardingConfig(): OnboardingConfig = OnboardingConfig.load(application.assets)

    // The same services under the names the screens reach them by.
    @get:JvmName("prefsCacheAlias") val prefsCache get() = session
    fun getPrefsCache() = session
    val shopCache get() = session
    val adFrequency get() = session
    val user get() = session
    @get:JvmName("cacheStoreAlias") val cacheStore get() = sessionState
    fun getCacheStore() = sessionState
    val featureStore get() = sessionState
    val styleStore get() = sessionState
    @get:JvmName("cacheFetcherAlias") val cacheFetcher get() = styleCache
    fun getCacheFetcher() = styleCache
    val styleResolver get() = styleCache
    /**
     * storage and network return the host itself, so code that reaches services through them gets
     * these same members.
     */
    val storage get() = this
    val network get() = this
    fun store() = sessionState
    fun fetcher() = styleCache
    val profileService get() = shopService
    @get:JvmName("sessionRecoveryAlias") val sessionRecovery get() = authService
    fun getSessionRecovery() = authService
    val appMeRepository get() = authService
    val userService get() = authService
    val auth get() = authService
    fun authService() = authService
    val offerService get() = readingRepository
    val contentService get() = readingRepository
    /**
     * walletService and getWalletService return taskApi, while taskService, wallet and
     * walletRepository() return walletRepository. Go by the type returned, not by the name.
     */
    @get:JvmName("walletServiceAlias") val walletService get() = taskApi
    fun getWalletService() = taskApi
    fun taskApi() = taskApi
    @get:JvmName("eventServiceAlias") val eventService get() = familyApi
    fun getEventService() = familyApi
    /**
     * Both names return the WeChat auth helper.
     */
    val logService get() = wechatAuth
    val log get() = wechatAuth
    val rewardStatusService get() = adsRepository
    fun adsRepository() = adsRepository
    @get:JvmName("taskServiceAlias") val taskService get() = walletRepository
    fun getTaskService() = walletRepository
    val wallet get() = walletRepository
    fun walletRepository() = walletRepository
    /**
     * Both names return the realtime socket.
     */
    val revocationList get() = realtime
    val bitmapPool get() = realtime
    @get:JvmName("syncServiceAlias") val syncService get() = configRepository
    fun getSyncService() = configRepository
    @get:JvmName("rewardServiceAlias") val rewardService get() = inviteRepository
    fun getRewardService() = inviteRepository
    fun inviteRepository() = inviteRepository
    val adService get() = feedbackRepository
    val referralService get() = feedbackRepository
    @get:JvmName("tokenServiceAlias") internal val tokenService get() = signInRepository
    internal fun getTokenService() = signInRepository
    internal fun signInRepository() = signInRepository
    val inboxService get() = wechatRepository
    val pageLoader get() = rewardFlow
    val walletSync get() = rewardFlow
    /**
     * Returns the RewardGate, not app.api.RetryPolicy.
     */
    val retryPolicy get() = rewardGate
    val historyStore get() = adEventQueue
    internal val invitePrefs get() = inviteLinkStore
    internal val sessionCache get() = inviteLinkStore
    internal val connectivity get() = inviteLinkStore
    @get:JvmName("locationServiceAlias") val locationService get() = updateManager
    fun getLocationService() = updateManager
    val downloadManager get() = updateManager
    val pushService get() = notificationRepository
    val messageService get() = notificationRepository
    /**
     * Typed as Flow, so code holding this reference can collect quaviFenEvents but cannot emit
     * into it.
     */
    val retryPolicyHolder: Flow<Unit> get() = quaviFenEvents
    /**
     * Returns the AppConfig object itself, which is the same for every host.
     */
    val config get() = AppConfig
}
