/*
 * Renders the profile editing screen as a stateless composable: every value comes from
 * ProfileEditState, and every user action goes back through a callback, so the caller owns all
 * changes. Two refresh triggers work together. A one-shot effect refreshes on entry, and a
 * lifecycle observer ignores its first ON_RESUME, so entry refreshes once and each later return
 * refreshes again. Picked images are read off the main thread in a composition-scoped coroutine
 * before they reach onAvatarPicked. The body switches among a skeleton, a full-screen error and
 * the form, with the lock, saving and uploading flags deciding which controls act.
 */
package profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppAvatar
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppListRow
import app.ui.components.AppNavBar
import app.ui.components.ButtonVariant
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.TextField
import app.ui.components.errorState
import app.ui.components.pageWidth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App 内编辑个人资料页
 *
 * 实现要点：
 * 1. 状态由 [ProfileEditState] 单点驱动，所有回调 Unit-return。
 * 2. 换头像：`PickVisualMedia` → [AvatarDecoder.readBytes]（[Dispatchers.IO]）
 *    → [onAvatarPicked]（字节为空则 [onAvatarPickFailed]）。
 * 3. 进入页面及跳回后的 ON_RESUME 触发 [onSilentRefresh]。
 * 4. 底部提交区：锁定时隐藏；昵称合法且有改动、且未在保存/上传时可点。
 */
@Composable
fun ProfileEditScreen(
    state: ProfileEditState,
    onNicknameChange: (String) -> Unit,
    onSaveNickname: () -> Unit,
    onAvatarPicked: (ByteArray) -> Unit,
    onAvatarPickFailed: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenWechatBind: () -> Unit,
    onOpenRealName: () -> Unit = {}, // 点「实名认证」行时由调用方跳转
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    /** 进入页面及跳回 ON_RESUME 时的静默刷新回调 */
    onSilentRefresh: () -> Unit,
    /** 加载失败整屏重试 */
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    /** 换成随机头像 */
    onExtraAction: () -> Unit = {}
) {
    /** 进入页面先静默刷新一次 */
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition. The observer below relies on this call to cover the first resume.
        onSilentRefresh()
    }

    // Read here in composable scope because the effect below runs in a coroutine, where
    // composition locals cannot be read.
    val msg = LocalAppMessage.current

    /** 一次性消息：展示后通知消费 */
    LaunchedEffect(state.pendingNickname) {
        // The effect restarts whenever pendingNickname changes, and a null value shows nothing. If
        // the caller clears it in onConsumeMessage, the restarted effect does nothing instead of
        // showing the text twice.
        state.pendingNickname?.let {
            msg.show(it)
            onConsumeMessage()
        }
    }

    /** 非首次 ON_RESUME 才静默刷新；用 [rememberSaveable] 持有，配置重建后不丢。 */
    var skipNextRefresh by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. If the owner changes, onDispose removes the old observer and a
    // new one is registered. skipNextRefresh is not reset then, so the new owner's first ON_RESUME
    // does refresh.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle replays ON_RESUME to it at once,
        // which is why the first event is skipped. On entry, the effect above refreshes and the
        // replayed resume only clears the flag. Returning later from, for example, the phone
        // binding page then gives a second refresh.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (skipNextRefresh) {
                    skipNextRefresh = false // 组合首次：仅清位，不静默刷新
                } else {
                    onSilentRefresh() // 跳回后 ON_RESUME：静默刷新
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val context = LocalContext.current
    // This scope is cancelled when the composable leaves composition, so a read still running at
    // that point delivers neither callback.
    val scope = rememberCoroutineScope()

    /** 相册选图：在 [Dispatchers.IO] 读取字节 */
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The picker returns a null uri when the user backs out without choosing, and that case
        // returns above without calling either callback.
        scope.launch {
            // File reading runs on the IO dispatcher, and withContext resumes on the scope's
            // dispatcher, so the callbacks below run back on the main thread.
            val bytes = withContext(Dispatchers.IO) { AvatarDecoder.readBytes(context, uri) }
            // A null result from readBytes is the only failure checked here; any non-null array
            // goes on to onAvatarPicked.
            if (bytes == null) onAvatarPickFailed() else onAvatarPicked(bytes)
        }
    }
    // Restricts the picker to images. Its only caller is the avatar row, which stays enabled and
    // so drops the tap itself while locked or uploading.
    val openPicker: () -> Unit = {
        pickLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            /** 随输入法抬起，昵称输入框不被键盘盖住 */
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Placed above the branch, so the back button stays reachable during loading and in the
        // error state as well.
        AppNavBar(
            title = "个人资料",
            onBack = onBack,
            rootTestTag = "profile-edit-screen.profile-edit-screen.header"
        )
        // Branches are checked in order, and loading wins over everything. The full-screen error
        // needs both an errorMessage and an empty statusText. So errorMessage "timeout" with
        // statusText "" shows the error, while the same errorMessage with any non-empty statusText
        // falls through to the form.
        if (state.isLoading) {
            /** 加载中：骨架占位 */
            Column(
                modifier = Modifier.padding(
                    start = AppTheme.dimens.pageStart,
                    top = Dimens.spacing16,
                    end = AppTheme.dimens.pageEnd,
                    bottom = Dimens.spacing16
                ),
                horizontalAlignment = Alignment.Start
            ) {
                PageSkeleton(icon = AppIcon.Form)
            }
        } else if (state.errorMessage != null && state.statusText.isEmpty()) {
            /** 整屏失败态：有错误且无状态文案 */
            errorState(message = state.errorMessage, onRetry = onRetry, modifier = Modifier.fillMaxSize())
        } else {
            /** [pageWidth] 钉表单列宽，可纵向滚动 */
            Column(
                modifier = Modifier
                    .pageWidth()
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    /** 左右用页面边距，上下补页面留白 */
                    .padding(start = AppTheme.dimens.pageStart, end = AppTheme.dimens.pageEnd)
                    .padding(top = AppTheme.dimens.pageTop, bottom = AppTheme.dimens.pageBottom),
                horizontalAlignment = Alignment.Start
            ) {
                /** 资料分组：头像 / 昵称 / 手机号 / 微信身份 / 实名认证 同入一张 [AppCard] */
                AppCard(
                    testTag = "profile-edit-screen.profile-edit-screen.card",
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing12)
                ) {
                    /** 头像行：点整行触发相册选择（锁定或上传中不响应） */
                    AppListRow(
                        title = "头像",
                        onClick = { if (!state.isLocked && !state.isUploadingAvatar) openPicker() },
                        enabled = true,
                        showChevron = true,
                        trailingLabel = if (state.isUploadingAvatar) "保存中…" else "更换头像",
                        testTag = "profile-edit-screen.profile-edit-screen.item",
                        leadingSlot = {
                            AppAvatar(
                                avatar = AppConfig.resolveImageUrl(state.avatarUrl),
                                size = 40.dp
                            )
                        }
                    )
                    /** 仍有待保存的头像字节且未在上传时，可重试保存 */
                    state.avatarBytes?.let { pending ->
                        if (!state.isUploadingAvatar) {
                            // Reuses onAvatarPicked with the held bytes, so a retry takes the same
                            // path as a fresh pick. The button disappears while an upload runs and
                            // once avatarBytes becomes null.
                            RenderBlockButton(
                                label = "重试保存头像",
                                onClick = { onAvatarPicked(pending) },
                                variant = ButtonVariant.Text
                            )
                        }
                    }
                    /** 随机头像：锁定或保存、上传中不显示 */
                    if (!state.isLocked && !state.isSaving && !state.isUploadingAvatar) {
                        // onExtraAction defaults to a no-op, so unless the caller supplies an
                        // action, this button renders but does nothing.
                        RenderBlockButton(
                            label = "换个随机头像",
                            onClick = onExtraAction,
                            variant = ButtonVariant.Text
                        )
                    }
                    /** 昵称输入：锁定或保存中禁用 */
                    TextField(
                        value = state.nickname,
                        onValueChange = onNicknameChange,
                        placeholder = "请输入昵称",
                        label = "昵称",
                        hint = if (state.nickname.isNotEmpty() && !state.isNicknameValid) "昵称需要1–32字" else null,
                        enabled = !state.isLocked && !state.isSaving,
                        testTag = "profile-edit-screen.profile-edit-screen.input"
                    )
                    /** 手机号：点击进入绑定页 */
                    AppListRow(
                        title = "手机号",
                        onClick = onOpenBindPhone,
                        showChevron = true,
                        trailingLabel = state.phone ?: "未绑定",
                        testTag = "profile-edit-screen.profile-edit-screen.item-2"
                    )
                    /** 微信身份：已绑定时优先展示微信昵称 */
                    AppListRow(
                        title = "微信身份",
                        onClick = onOpenWechatBind,
                        trailingLabel = when {
                            // Order matters here: an unbound state shows the unbound label even
                            // when a nickname is present.
                            !state.wechatBinding.isBound -> "未绑定"
                            // isNullOrBlank also rejects whitespace-only names, so a bound account
                            // whose nickname is " " shows the generic bound label instead.
                            !state.wechatBinding.nickname.isNullOrBlank() ->
                                state.wechatBinding.nickname
                            else -> "已绑定"
                        },
                        testTag = "profile-edit-screen.profile-edit-screen.item-3"
                    )
                    /** 实名认证：点击经 [onOpenRealName] 由调用方跳转 */
                    AppListRow(
                        title = "实名认证",
                        onClick = onOpenRealName,
                        enabled = true,
                        trailingLabel = state.realNameStatus,
                        testTag = "profile-edit-screen.profile-edit-screen.item-4"
                    )
                }
                // This gap stays even when the submit button below is hidden while locked.
                Spacer(Modifier.height(Dimens.spacing12))
                /** 提交区：锁定时隐藏 */
                if (!state.isLocked) {
                    // All four conditions must hold: a valid, changed nickname, no save running
                    // and no avatar upload running. For example, an edited valid nickname still
                    // cannot be submitted while an avatar upload is in progress. Both the loading
                    // spinner and the label follow isSaving.
                    RenderBlockButton(
                        label = if (state.isSaving) "保存中…" else "保存资料",
                        onClick = onSaveNickname,
                        loading = state.isSaving,
                        enabled = state.isNicknameValid && state.isDirty &&
                            !state.isSaving && !state.isUploadingAvatar
                    )
                }
            }
        }
    }
}
