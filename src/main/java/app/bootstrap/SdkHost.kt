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
import kotlinx.coroutines.flow.MutableSharedFlow
import reward.RewardFlow
import reward.RewardGate

/**
 * The app's container, created once in AdApp.onCreate: the session store, the ApiClient with its
 * refresh and account-invalid handlers, every repository and the background parts. The table
 * of members is in /work/coord/sdkhost.md.
 */
class SdkHost(val application: Application) {
    val session = AdSession(application)
    val sessionState = SessionState(session)
    val styleCache = StyleCache(session)
    val inviteLinkStore = InviteLinkStore(application)
    val apiClient = ApiClient(session)
    val authService = DefaultAuthService(apiClient, session, sessionState, RiskSignalDetector(application))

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
    val signInRepository = SignInRepository(apiClient)
    val inviteRepository = InviteRepository(apiClient)
    val channelRepository = ChannelRepository(apiClient)
    val notificationRepository = NotificationRepository(apiClient)
    val couponService = CouponService(apiClient)

    val realtime = RealtimeSocket(apiClient, session)
    val networkStatus = NetworkStatusMonitor(application)
    val updateManager = UpdateManager(application)
    val wechatAuth = WechatAuth(application)

    val rewardNotifier = RewardNotifier(application)
    val rewardGate = RewardGate()
    val adManager = AdManager(application, adsRepository, authService, session)
    val adLoader = AdLoader(adManager, rewardGate, session, adEventQueue)
    val rewardFlow = RewardFlow(adLoader, { token -> adsRepository.fetchRewardStatus(token) }, rewardNotifier)

    /** Emitted after a reward box is opened or a reward lands; reward entries reload on it. */
    val quaviFenEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        // A retryable failure (expired token) refreshes the session of the user still stored,
        // which starts a guest session when that user's token is no longer accepted.
        apiClient.refreshHandler = { authService.refreshSession(session.currentUserId().orEmpty()) }
        // 20010: the account is banned; the reason is kept so no new guest session is started.
        apiClient.accountInvalidHandler = { message -> session.blockReason = message }
    }

    fun loadOnboardingConfig(): OnboardingConfig = OnboardingConfig.load(application.assets)
}
