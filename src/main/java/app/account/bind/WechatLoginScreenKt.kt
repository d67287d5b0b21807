/*
 * Renders the WeChat login page from a WechatLoginState and reports every login action back to the
 * caller through its callbacks. The one piece of local state is a remembered privacy-policy flag.
 * When that flag is on and a privacy document exists, the legal document view replaces the whole
 * screen. Otherwise a nav bar sits above a scrollable, width-capped column whose sections come
 * from PageBlocks under the keys "brand", "welcome", "auth" and "legal". A mock-authorization
 * dialog and a success bottom sheet appear on top according to state flags, and any message in
 * state is shown once through the shared message host and then handed back to be consumed.
 */
package app.account.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.legal.LegalDocumentScreen
import app.model.JsonWrapper
import app.model.LegalDocument
import app.res.StringIds
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.builder.PageBlocks
import app.ui.components.AppBottomSheet
import app.ui.components.AppIconView
import app.ui.components.AppIcons
import app.ui.components.AppMessageState
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.showConfirmDialog

/**
 * Never changes WechatLoginState itself, so every flag it reads can only change through the caller
 * reacting to these callbacks.
 */
@Composable
fun WechatLoginScreen(state: WechatLoginState, onRequestLogin: () -> Unit, onDismissMockConfirm: () -> Unit, onConfirmMock: () -> Unit, onDismissSuccess: () -> Unit, onConsumeMessage: () -> Unit, onContinueBrowsing: () -> Unit, onBack: () -> Unit) {
  val colors: AppColors = AppTheme.colors
  val messageState: AppMessageState = LocalAppMessage.current
  // Kept with remember, so it survives recomposition but resets if the screen leaves composition;
  // it is not part of WechatLoginState.
  val privacyPolicyShown: MutableState<Boolean> = remember { mutableStateOf(false) }
  val privacy: LegalDocument? = state.privacy
  // Both conditions are needed: if the flag is true but privacy later turns null, the normal
  // screen renders while the flag stays true, and the document reappears once privacy is non-null
  // again.
  if (isPrivacyPolicyShown(privacyPolicyShown) && (privacy != null)) {
      // The early return skips the LaunchedEffect, dialog and sheet below, so while the policy is
      // open, pending messages are neither shown nor consumed.
      LegalDocumentScreen(privacy, { dismissPrivacyPolicy(privacyPolicyShown) })
      return
  }
  val message: String? = state.message
  // Keyed on the message text, so the effect reruns only when that text changes; a null message
  // exits early, and onConsumeMessage lets the caller clear it so the same text can show again
  // later.
  LaunchedEffect(
      message,
      {
          val msg: String = state.message ?: return@LaunchedEffect
          messageState.show(msg)
          onConsumeMessage()
      },
  )
  Column(
      modifier = Modifier.fillMaxSize().background(color = Color.Transparent),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    AppNavBar(
        title = "微信登录",
        onBack = onBack,
        testId = "wechat-login-screen.wechat-login-screen.header",
    )
    // weight(1f) gives this box the height left under the nav bar, and centers the capped column
    // inside it.
    BoxWithConstraints(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
      // widthIn before fillMaxWidth fills the width only up to the cap, and padding after
      // verticalScroll puts the padding inside the scrolled content so it moves with it.
      Column(
          modifier = Modifier.widthIn(max = Dimens.maxWidth480).fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = AppTheme.dimens.spacing16Third, top = 30f.dp, end = AppTheme.dimens.spacing18Alt, bottom = 30f.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Each registry lambda receives its block's JsonWrapper, but only "welcome" reads it;
        // "brand", "auth" and "legal" ignore their block data.
        PageBlocks(
            pageId = "wechat_login",
            registry = mapOf<String, @Composable (JsonWrapper) -> Unit>(
                "brand" to { brand ->
                  WechatLoginBrand()
                },
                "welcome" to { welcome ->
                  ConfiguredText(text = welcome.readString("text").replace("{app_name}", stringResource(StringIds.appName)), color = colors.titleColor, style = AppTheme.type.titleStyle, textAlign = TextAlign.Center)
                  // The slogan and its spacer render only when the block's show_slogan is true;
                  // the 20dp spacer after them renders either way.
                  if (welcome.readBoolean("show_slogan")) {
                      Spacer(modifier = Modifier.height(Dimens.spacing8))
                      ConfiguredText(text = stringResource(StringIds.slogan), color = colors.bodyColor, style = AppTheme.type.bodyStyle, textAlign = TextAlign.Center)
                  }
                  Spacer(modifier = Modifier.height(20f.dp))
                },
                "auth" to { auth ->
                  if (state.isAlreadyBound) {
                      // An account that is already bound sees only this notice and a back button
                      // reusing onBack, with no login or continue-browsing option.
                      NoticeBar(text = "当前账号已绑定微信，无需重复登录。")
                      Spacer(modifier = Modifier.height(Dimens.spacing12))
                      RenderButton(text = "返回我的", onClick = onBack, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Primary, size = ButtonSize.Lg, testId = "wechat-login-screen.wechat-login-screen.button")
                  } else {
                      // isSubmitting takes precedence over isLoading for the label, and the button
                      // is enabled only when neither is set and WeChat is enabled; for example,
                      // isLoading true with WeChat enabled shows the preparing label and stays
                      // disabled.
                      RenderButton(text = if (state.isSubmitting) "正在登录…" else if (state.isLoading) "正在准备…" else "微信一键登录", onClick = onRequestLogin, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Wechat, size = ButtonSize.Lg, enabled = !state.isSubmitting && !state.isLoading && state.isWechatEnabled, icon = {
                        ConfiguredIcon(name = AppIcons.weChat, contentDescription = null, modifier = Modifier.size(19f.dp), tint = colors.buttonIconTint)
                      }, testId = "wechat-login-screen.wechat-login-screen.button-2")
                      // When WeChat is disabled the button keeps its normal label, so this hint is
                      // the only visible reason it cannot be pressed.
                      if (!state.isWechatEnabled) {
                          Spacer(modifier = Modifier.height(8f.dp))
                          ConfiguredText(text = "微信登录暂未开通，请稍后再试。", modifier = Modifier.fillMaxWidth(), color = colors.hintColor, style = AppTheme.type.bodyStyle, textAlign = TextAlign.Center)
                      }
                      // The identity-only notice and the continue-browsing button are shown
                      // whether or not WeChat is enabled.
                      Spacer(modifier = Modifier.height(Dimens.spacing12))
                      NoticeBar(text = "微信授权仅用于账户身份，不涉及收款授权。")
                      RenderButton(text = "暂不登录，继续浏览", onClick = onContinueBrowsing, modifier = Modifier.fillMaxWidth(), variant = ButtonVariant.Text, size = ButtonSize.Md, testId = "wechat-login-screen.wechat-login-screen.button-3")
                  }
                },
                "legal" to { legal ->
                  RenderBlockButton(text = "查看隐私政策", onClick = { onPrivacyClick(state, messageState, privacyPolicyShown) }, variant = ButtonVariant.Text, size = ButtonSize.Sm, enabled = !state.isSubmitting, testId = "wechat-login-screen.wechat-login-screen.button-4")
                },
            ),
        )
      }
    }
  }
  // The dialog is emitted after the main column while isMockConfirm holds; its loading state
  // mirrors isSubmitting, so a confirmed mock login shows progress until the caller clears the
  // flag.
  if (state.isMockConfirm) {
      showConfirmDialog(
          title = "模拟微信授权？",
          message = "当前是联调模式，不会打开微信：将用本机模拟授权码完成登录，服务端据此派生固定的模拟微信身份（同一设备重复授权即同一身份）。",
          onConfirm = onConfirmMock,
          onDismiss = onDismissMockConfirm,
          confirmText = "模拟授权",
          loading = state.isSubmitting,
      )
  }
  // The success sheet stays as long as isSuccess is true; dismissing it only calls
  // onDismissSuccess, which has to clear the flag.
  if (state.isSuccess) {
      AppBottomSheet(
          onDismiss = onDismissSuccess,
          testId = "wechat-login-screen.wechat-login-screen.sheet",
      ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Box(
              modifier = Modifier.size(64f.dp).background(color = colors.badgeBackground, shape = RoundedCornerShape(Dimens.maxWidth999)),
              contentAlignment = Alignment.Center,
          ) {
            ConfiguredIcon(name = AppIcons.checkCircle, contentDescription = null, modifier = Modifier.size(30f.dp), tint = colors.iconTint)
          }
          Spacer(modifier = Modifier.height(Dimens.spacing12))
          // isSwitchedAccount selects the copy saying the app logged into the account already
          // bound to this WeChat, instead of the plain success message.
          ConfiguredText(text = if (state.isSwitchedAccount) "已登录原微信账号" else "微信登录成功", color = colors.titleColor, style = AppTheme.type.titleStyle)
          Spacer(modifier = Modifier.height(2f.dp))
          ConfiguredText(text = if (state.isSwitchedAccount) "该微信已绑定过账号，已为你登录那个账号。" else "${AppConfig.brandName}与任务记录已保留在当前账户。", color = colors.bodyColor, style = AppTheme.type.bodyStyle, textAlign = TextAlign.Center)
        }
        AppSheetActions {
          // The Done button and dismissing the sheet both call onDismissSuccess, so the caller
          // handles them the same way.
          RenderButton(text = "完成", onClick = onDismissSuccess)
        }
      }
  }
}

/**
 * Draws a fixed brand header and reads no login state, so it looks the same in every state.
 */
@Composable
private fun WechatLoginBrand() {
  Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 24f.dp, horizontal = AppTheme.dimens.card_body_gap_md),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
        modifier = Modifier.size(76f.dp).clip(shape = RoundedCornerShape(18f.dp)).background(color = AppTheme.colors.surface),
        contentAlignment = Alignment.Center,
    ) {
      // Color.Unspecified leaves the icon's own colors untinted.
      AppIconView(icon = app.ui.components.AppIcons.cookingPot, contentDescription = "app 图标", modifier = Modifier.size(76f.dp), testId = "wechat-login-screen.wechat-login-screen.app-icon", tint = Color.Unspecified)
    }
    Spacer(modifier = Modifier.height(14f.dp))
    Text(text = "微信登录", color = AppTheme.colors.onBackground, style = AppTheme.type.headlineLarge, textAlign = TextAlign.Center)
    Spacer(modifier = Modifier.height(Dimens.spacing12))
    Text(text = "使用微信授权后继续", color = AppTheme.colors.onSurfaceVariant, style = AppTheme.type.bodyLarge, textAlign = TextAlign.Center)
  }
}

/**
 * 弹层以"整屏替换正文"的方式在渲染树层级切换。
 */
private fun isPrivacyPolicyShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the MutableState triggers recomposition of WechatLoginScreen, which then takes the
 * full-screen policy branch or leaves it.
 */
private fun setPrivacyPolicyShown(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * This is passed to LegalDocumentScreen as its dismiss action, and it is the only place the shown
 * code clears the flag.
 */
private fun dismissPrivacyPolicy(state: MutableState<Boolean>) {
  setPrivacyPolicyShown(state, value = false)
}

/**
 * Checks privacy at click time: with a document it turns on the full-screen policy view, and
 * without one it shows a message and leaves the flag unchanged.
 */
private fun onPrivacyClick(
  state: WechatLoginState,
  messageState: AppMessageState,
  privacyPolicyShown: MutableState<Boolean>,
) {
  val privacy = state.privacy
  if (privacy != null) {
      setPrivacyPolicyShown(privacyPolicyShown, value = true)
  } else {
      messageState.show("隐私政策暂不可用，请稍后重试")
  }
}
