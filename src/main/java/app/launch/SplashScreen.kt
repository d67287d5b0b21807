/*
 * Drives the app's launch screen from a StartupState, sending every user choice back up through
 * callbacks. Composition picks one of three views: an open legal document, the finished onboarding
 * flow, or the launch layout. The launch layout holds the brand blocks, a progress or error area,
 * and an agreement sheet. In the launch layout, an AndroidView creates a FrameLayout and stores it
 * in remembered state. That write restarts a LaunchedEffect, which waits, hands the host to
 * onShowSplash and then calls finishSplash. The flag consentReady makes the pair onSplashShown
 * then onReady run at most once while this composable stays composed.
 */
package app.launch

import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.R
import blocks.ConfiguredBlocks
import components.AppActionButton
import app.ui.components.AppBottomSheet
import components.AppButton
import components.AppCard
import components.AppIcons
import components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import components.LocalAppMessage
import app.config.AppConfig
import kotlinx.coroutines.delay
import legal.LegalDocumentScreen
import legal.StartupAgreements
import locals.LocalShowMessages
import locals.LocalUiConfig
import app.model.AdEligibility
import model.ConfigBlock
import app.model.LegalDocument
import app.theme.AppTheme
import app.theme.Dimens

/**
 * A stateless screen: everything it shows comes from state or composition locals. Its only
 * remembered state is the ad host, the finish guard and the open legal document.
 */
@Composable
fun SplashScreen(
    state: StartupState,
    onAgree: () -> Unit,
    /** 在给定容器中展示开屏；返回后再调用 [onSplashShown]。 */
    onShowSplash: suspend (FrameLayout) -> Unit,
    onSplashShown: () -> Unit,
    onReady: () -> Unit,
    onRetry: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit = {},
    onFinish: () -> Unit = {},
) {
    val colors = AppTheme.colors
    val name = stringResource(R.string.app_name)
    val splashSlot = state.splashSlot
    // The native host is composed only when a slot exists and identity is ready. With a slot but
    // identityReady false, no AndroidView is created and adHost stays null.
    val splashHostVisible = splashSlot != null && state.identityReady
    val appMessage = LocalAppMessage.current
    val showMessages = LocalShowMessages.current
    // Only the AndroidView factory below assigns this, so it stays null until that factory has
    // run.
    var adHost by remember { mutableStateOf<FrameLayout?>(null) }
    // Guard for finishSplash. It is remembered, so it survives recompositions but resets if
    // SplashScreen leaves composition.
    var consentReady by remember { mutableStateOf(false) }

    // 只执行一次：通知开屏结束并进入就绪
    fun finishSplash() {
        // The splash effect can call finishSplash in more than one run, for example after its keys
        // change, and this return keeps the callbacks to one call each.
        if (consentReady) return
        consentReady = true
        // onSplashShown always comes before onReady, so the caller sees the splash end before the
        // screen is marked ready.
        onSplashShown()
        onReady()
    }

    // Keyed on both values, so a new message or a change in the startup error restarts this
    // effect.
    LaunchedEffect(state.message, state.startupError) {
        // A null message ends the effect without calling onConsumeMessage.
        val message = state.message ?: return@LaunchedEffect
        // Messages are only shown when the local allows it and there is no startup error, because
        // the error card already explains the failure.
        if (showMessages && state.startupError == null) {
            appMessage.show(message)
        }
        // Runs for every non-null message, shown or not, so the caller is told each one has been
        // handled.
        onConsumeMessage()
    }

    // Set by the agreement sheet's onRead; a non-null value replaces the whole screen with that
    // document.
    var activeSheet by remember { mutableStateOf<LegalDocument?>(null) }

    activeSheet?.let { document ->
        LegalDocumentScreen(
            document = document,
            onClose = { activeSheet = null },
        )
        // This return comes before the AndroidView and the splash LaunchedEffect, so both leave
        // composition while a document is open and any running wait or onShowSplash in that effect
        // is cancelled.
        return
    }

    // isOnboardingComplete implies a non-null onboarding config, so the !! holds.
    if (state.isOnboardingComplete) {
        // Also returns early, so the launch layout, ad host and splash effect below are not
        // composed during onboarding.
        OnboardingScreen(
            completed = state.onboarding!!,
            pages = state.onboardingPages,
            pending = state.onboardingPending,
            shop = state.onboardingShop,
            onFinish = onFinish,
        )
        return
    }

    // Children draw in order: padded content and sheet first, then the full-size ad host on top of
    // them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inset padding applies only to the content and the sheet; the ad host below is a
        // sibling and fills the unpadded Box.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.navigationBars),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Height left after the status and navigation bar insets. For example, 800.dp gives a
            // 384.dp bottom padding (0.48 of it) while the sheet is visible.
            val hi = maxHeight
            // The sheet appears only while the account is not banned, startup has not failed and at
            // least one agreement is pending. An empty pending list means no sheet.
            val agreementSheetVisible = !state.banned &&
                state.startupError == null &&
                state.pendingAgreements.isNotEmpty()

            /** 品牌区；协议弹层位于 Column 之外。 */
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no "splash" page in the UI config, or with its "visible" false, no nav bar
                // is drawn.
                val splashPage = LocalUiConfig.current.page("splash")
                if (splashPage != null && splashPage.getBoolean("visible")) {
                    AppNavBar(title = name)
                }

                /** 协议弹层可见时底部留出 48% 高度，品牌上移。 */
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(bottom = if (agreementSheetVisible) hi * 0.48f else 0.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Holds the configured brand blocks, centred in the space left after the nav
                    // bar and any sheet padding.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each slot lambda receives its ConfigBlock and reads that block's flags
                        // to decide what to draw.
                        ConfiguredBlocks(
                            page = "splash",
                            slots = mapOf(
                                "brand" to @Composable { block: ConfigBlock ->
                                    if (block.flag("show_logo")) {
                                        // The logo is drawn only when the block's show_logo flag
                                        // is set.
                                        Image(
                                            painter = painterResource(R.drawable.logo),
                                            contentDescription = null,
                                            modifier = Modifier.size(104.dp),
                                        )
                                    }
                                    if (block.flag("show_name")) {
                                        // The spacer is inside the show_name branch, so a hidden
                                        // name leaves no gap, and a shown name keeps its gap even
                                        // without the logo.
                                        Spacer(modifier = Modifier.height(Dimens.spacing40))
                                        ConfiguredText(
                                            text = name,
                                            color = colors.text,
                                            textAlign = TextAlign.Center,
                                            style = AppTheme.type.headlineSmall,
                                        )
                                    }
                                },
                                "tagline" to @Composable { block: ConfigBlock ->
                                    if (block.flag("visible")) {
                                        // The tagline and its spacer appear or vanish together
                                        // under the block's visible flag.
                                        Spacer(modifier = Modifier.height(Dimens.spacing8))
                                        ConfiguredText(
                                            text = stringResource(R.string.splash_tagline),
                                            color = colors.textSecondary,
                                            textAlign = TextAlign.Center,
                                            style = AppTheme.type.bodyLarge,
                                        )
                                    }
                                },
                            ),
                        )
                    }

                    // While the sheet is up, this area is skipped; StartupAgreements receives
                    // onRetry and loading itself.
                    if (!agreementSheetVisible) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(
                                    start = AppTheme.screenPadding.start,
                                    top = Dimens.spacing40,
                                    end = AppTheme.screenPadding.end,
                                    bottom = Dimens.spacing40,
                                ),
                            verticalArrangement = Arrangement.spacedBy(Dimens.spacing16),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The error card takes priority over the progress bar, and a banned
                            // account suppresses it. With an error but not banned, the card shows
                            // even while loading, with its button in the retrying state.
                            if (state.startupError != null && !state.banned) {
                                StartupErrorState(
                                    message = state.startupError!!,
                                    onRetry = onRetry,
                                    retrying = state.loading,
                                )
                            } else if (state.loading) {
                                StartupProgress()
                                // Whenever loading is true here, the config must define a
                                // "progress" block on the "splash" page, or the !! throws.
                                val progress = LocalUiConfig.current.block("splash", "progress")!!
                                ConfiguredText(
                                    text = progress.string("text"),
                                    color = colors.textSecondary,
                                    style = AppTheme.type.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }

            // Composed after the Column, so the sheet sits over the 48% of height that the brand
            // Box leaves free.
            if (agreementSheetVisible) {
                // A no-op dismiss with dismissible false means the sheet can only be left through
                // StartupAgreements' agree or exit callbacks.
                AppBottomSheet(
                    onDismissRequest = {},
                    dismissible = false,
                    title = "隐私与服务协议",
                    // StartupAgreements scrolls its own list; a second scroll around it would give
                    // that weighted list no height.
                    scrollable = false,
                    showCloseButton = false,
                    configuredTagContextKey = "splash-screen.finish.sheet",
                ) {
                    // onRead only sets activeSheet; the next composition shows
                    // LegalDocumentScreen, and its onClose brings this sheet back.
                    StartupAgreements(
                        documents = state.documents,
                        pending = state.pendingAgreements,
                        onAgree = onAgree,
                        onRead = { activeSheet = it },
                        onExit = onBack,
                        onRetry = onRetry,
                        loading = state.loading,
                    )
                }
            }
        }

        // Composed last in the outer Box, so the ad host covers the brand area and the agreement
        // sheet.
        if (splashHostVisible) {
            // The factory runs when the AndroidView is created, and its write to adHost is a state
            // change that recomposes and restarts the splash effect with the new host.
            AndroidView(
                factory = { context ->
                    val layout = FrameLayout(context)
                    adHost = layout
                    layout
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Restarts whenever the slot id, identity readiness or the host view changes. On the first
    // pass with a slot, the host keyed here is still null because the AndroidView factory has not
    // run yet, so the effect returns early; setting adHost in the factory restarts it with a real
    // host. The effect uses the keyed value, not adHost: the factory has set adHost before the
    // first run starts, and a show begun there would be cancelled by the restart.
    val keyedHost = adHost
    LaunchedEffect(splashSlot?.id, state.identityReady, keyedHost) {
        // Until identity is ready nothing happens, not even finishSplash; the effect runs again
        // when identityReady changes.
        if (!state.identityReady) return@LaunchedEffect
        // No slot means no ad: once identity is ready, onSplashShown and onReady fire at once.
        if (splashSlot == null) {
            finishSplash()
            return@LaunchedEffect
        }
        // No host yet: wait for the factory's write to restart the effect.
        val host = keyedHost ?: return@LaunchedEffect
        // A positive value such as 1500 waits 1.5 s before the show; zero or less shows at once.
        val waitMs = AdEligibility.splashRefreshIntervalMillis(splashSlot)
        if (waitMs > 0) delay(waitMs)
        // onShowSplash suspends until it returns. If a key change cancels this run during the
        // delay or the show, finishSplash is not reached in that run.
        onShowSplash(host)
        finishSplash()
    }

    /** 账号被封禁时覆盖封禁提示。 */
    if (state.banned) {
        // Emitted after the outer Box, as a sibling inside the caller's layout rather than inside
        // that Box. It uses the same onRetry as the error card.
        AccountBlockedState(onRetry = onRetry)
    }
}

/**
 * Error card with a fixed heading above the caller's message. Its button is disabled and
 * relabelled while a retry is running, so onRetry is not called again until loading ends.
 */
@Composable
private fun StartupErrorState(
    message: String,
    onRetry: () -> Unit,
    retrying: Boolean,
) {
    val colors = AppTheme.colors
    AppCard(
        configuredTagContextKey = "splash-screen.startup-error-state.card"
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimens.spacing16),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing16),
        ) {
            Box(
                modifier = Modifier
                    .size(Dimens.spacing72)
                    .background(colors.surface, RoundedCornerShape(Dimens.spacing32)),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    imageVector = AppIcons.alert,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.spacing40),
                    tint = colors.primary,
                )
            }
            ConfiguredText(
                text = "暂时无法进入",
                color = colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.type.titleMedium,
            )
            ConfiguredText(
                text = message,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppTheme.type.bodyMedium,
            )
            // The label and enabled state both come from retrying, so one flag covers both the
            // text and the disabled button.
            AppActionButton(
                text = if (retrying) "正在重试…" else "重新尝试",
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                enabled = !retrying,
                configuredTagContextKey = "splash-screen.startup-error-state.button",
                leadingIcon = {
                    ConfiguredIcon(
                        imageVector = AppIcons.refresh,
                        contentDescription = null,
                    )
                },
            )
        }
    }
}

/**
 * No progress value is passed, so the Material3 bar runs as an indeterminate bar, fixed at 88 by 3
 * dp.
 */
@Composable
private fun StartupProgress(
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    LinearProgressIndicator(
        modifier = modifier
            .width(88.dp)
            .height(3.dp),
        color = colors.accent,
        trackColor = colors.track,
    )
}

/** 封禁提示：全屏居中展示，提供重试入口。 */
@Composable
private fun AccountBlockedState(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Fills the space its parent gives it and centres its content vertically. The transparent
    // background lets whatever lies beneath show through.
    Column(
        modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {

        Box(
            modifier = Modifier
                .size(Dimens.spacing72)
                .background(colors.surface, RoundedCornerShape(Dimens.spacing32)),
            contentAlignment = Alignment.Center,
        ) {
            ConfiguredIcon(
                imageVector = AppIcons.alert,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = colors.primary,
            )
        }

        Spacer(modifier = Modifier.height(Dimens.spacing16))

        // Held to one line and cut with an ellipsis if the title is too wide.
        ConfiguredText(
            text = "账号已被封禁",
            color = colors.error,
            style = AppTheme.type.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Spacer(modifier = Modifier.height(Dimens.spacing8))

        // AppConfig.appSlug is inserted at the start of the sentence, and the text is capped at
        // three lines.
        ConfiguredText(
            text = "${AppConfig.appSlug}与报名记录都会保留，请联系客服处理后再试",
            modifier = Modifier.padding(
                start = AppTheme.screenPadding.start,
                end = AppTheme.screenPadding.end,
            ),
            color = colors.textSecondary,
            style = AppTheme.type.bodyMedium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )

        Spacer(modifier = Modifier.height(Dimens.spacing16))

        // This button has no enabled flag, so it stays tappable while a retry is loading.
        AppButton(
            text = "重试",
            onClick = onRetry,
            configuredTagContextKey = "splash-screen.account-blocked-state.button",
            style = ButtonStyle.Outline,
            size = ButtonSize.Md
        )
    }
}
