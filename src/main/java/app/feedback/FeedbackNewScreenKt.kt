/*
 * Renders the new-feedback form from a single FeedbackNewState and reports every user action
 * through callbacks, so the screen keeps no form data of its own. Three effects react to state
 * changes: a new validationAttempt scrolls and moves focus to the failing field, an error is shown
 * once as a message and then consumed, and a created item triggers navigation with its id.
 * CategorySelect shows the loaded categories in a dropdown, and ShotThumb draws each screenshot
 * with upload progress, a retry action for failed uploads and a remove button.
 * feedbackNewScreenContent maps the route's callback names onto FeedbackNewScreen's parameters.
 */
package app.feedback

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.FeedbackCategory
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.SelectField
import app.ui.components.TextArea
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.pageWidth
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter

// ------------------------------------------------------------------
// Screen
// ------------------------------------------------------------------

@Composable
fun FeedbackNewScreen(
    state: FeedbackNewState,
    onSelectCategory: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onAddImage: (Uri) -> Unit,
    onRemoveImage: (String) -> Unit,
    onSubmit: () -> Unit,
    onRetryCategories: () -> Unit,
    onConsumeMessage: () -> Unit,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /// 单张截图上传失败后的重试回调；未提供时不做任何处理。
    onRetryUpload: (String) -> Unit = {},
) {
    // System back calls the same onBack as the nav bar arrow, so both ways of leaving the screen
    // go through one callback.
    BackHandler(onBack = onBack)

    val c = AppTheme.colors
    val message = LocalAppMessage.current
    val context = LocalContext.current
    // categoryRequester is attached to the focusable error column at the top of the form and
    // contentRequester to the TextArea; the validation effect picks between them.
    val categoryRequester = remember { FocusRequester() }
    val contentRequester = remember { FocusRequester() }
    // Shared by the scrolling column and the validation effect, which animates it to the top or
    // the bottom.
    val scrollState = rememberScrollState()

    // 每次校验尝试后，把焦点移动到出错的位置。
    LaunchedEffect(state.validationAttempt) {
        // Keyed on the attempt counter rather than the error text, so a second failed submit with
        // the same message still moves focus; the guard skips the initial value 0 and any attempt
        // without an error.
        if (state.validationAttempt > 0 && state.validationError != null) {
            when (state.validationField) {
                "content" -> contentRequester.requestFocus()
                "images" -> {
                    // For image errors it scrolls to the bottom, where the screenshots are, but
                    // focus goes to the top error column, since the screenshot area has no
                    // requester and its error text is shown in that column.
                    scrollState.animateScrollTo(scrollState.maxValue)
                    categoryRequester.requestFocus()
                }
                else -> {
                    // Any other field, including a null field, scrolls to the top, where the
                    // category picker and the error column sit.
                    scrollState.animateScrollTo(0)
                    categoryRequester.requestFocus()
                }
            }
        }
    }
    // The error is shown as a transient message only when categories exist; with an empty list it
    // is left uncleared and rendered inline by errorState with a retry action. onConsumeMessage
    // clears it so a later identical error fires again.
    LaunchedEffect(state.error) {
        val error = state.error
        if (error != null && state.categories.isNotEmpty()) {
            message.show(error)
            onConsumeMessage()
        }
    }
    // Runs once for each new created value; null is skipped, and a non-null value hands its id to
    // onCreated for navigation.
    LaunchedEffect(state.created) {
        state.created?.let { onCreated(it.id) }
    }

    // 使用系统图片选择器，每次返回单个内容 URI。
    val pickImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) onAddImage(uri)
    }

    // imePadding keeps the form above the soft keyboard, and the nav bar stays fixed because only
    // the inner weighted column scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "提交反馈",
            onBack = onBack,
            testTag = "feedback-new-screen.feedback-new-screen.header",
        )

        // weight(1f) gives this column the height left under the nav bar, which verticalScroll
        // needs for a bounded viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .pageWidth()
                .verticalScroll(scrollState)
                .padding(start = AppTheme.layout.pageStart, end = AppTheme.layout.pageEnd)
                .padding(top = AppTheme.layout.pageTop, bottom = AppTheme.layout.pageBottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 校验失败时的焦点落点，并显示非内容字段的校验错误。
            Column(
                modifier = Modifier
                    .focusRequester(categoryRequester)
                    .focusable(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Errors for any field other than content appear here, while content errors appear
                // under the TextArea, so each error is shown in exactly one place.
                if (state.validationField != "content") {
                    state.validationError?.let { error ->
                        ConfiguredText(
                            text = error,
                            color = c.errorColor,
                            style = AppTheme.type.body,
                        )
                    }
                }
            }

                AppCard(
                    testTag = "feedback-new-screen.feedback-new-screen.card",
                ) {
                    // 分类
                    ConfiguredText(
                        text = "问题分类 *",
                        color = c.labelColor,
                        style = AppTheme.type.label,
                    )
                    Spacer(Modifier.height(Dimens.spacing8))
                    // Branch order matters: loading wins, then an error with no categories, then
                    // an empty list, and only then the dropdown. An error that arrives while
                    // categories exist falls through to the dropdown and is shown by the message
                    // effect instead.
                    if (state.isLoadingCategories) {
                        // 分类加载中显示骨架占位。
                        PageSkeleton(icon = AppIcon.Form, count = 1)
                    } else if (state.error != null && state.categories.isEmpty()) {
                        // 加载失败且没有分类时显示错误与重试。
                        errorState(state.error, onRetryCategories)
                    } else if (state.categories.isEmpty()) {
                        // Retry reuses onRetryCategories; the subtitle promises that typed content
                        // is kept, which holds because the content lives in state, not in this
                        // branch.
                        emptyState(
                            title = "暂无可用反馈分类",
                            subtitle = "请稍后重试，已填写内容会保留。",
                            actionText = "重试",
                            onAction = onRetryCategories,
                        )
                    } else {
                        // The picker is disabled while submitting so the category cannot change
                        // under an in-flight request.
                        CategorySelect(
                            categories = state.categories,
                            selectedCode = state.selectedCode,
                            onSelectCategory = onSelectCategory,
                            enabled = !state.isSubmitting,
                        )
                    }

                    Spacer(Modifier.height(Dimens.spacing12))

					// The error is passed only when validationField is "content"; for any other
					// field it is null here and shown in the top column instead.
					TextArea(
                        value = state.content,
                        onValueChange = onContentChange,
                        placeholder = "",
                        modifier = Modifier
                            .focusRequester(contentRequester),
                        minLines = 5,
                        maxLines = 8,
                        enabled = !state.isSubmitting,
                        label = "问题描述",
                        error = state.validationError.takeIf { state.validationField == "content" },
                        testTag = "feedback-new-screen.feedback-new-screen.input",
                    )
                    Spacer(Modifier.height(Dimens.spacing4))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The 10 to 500 range is only stated here; this screen does not enforce
                        // it, and the check happens wherever validationError is produced.
                        ConfiguredText(
                            text = "请填写 10–500 字，说明发生时间和操作步骤",
                            modifier = Modifier.weight(1f),
                            color = c.textColor,
                            style = AppTheme.type.body,
                        )
                        // contentLength comes from state, so the counter reflects whatever length
                        // rule the state uses, shown against a fixed 500.
                        ConfiguredText(
                            text = "${state.contentLength}/500",
                            color = c.textColor,
                            style = AppTheme.type.body,
                        )
                    }

                    Spacer(Modifier.height(Dimens.spacing12))

                    // 截图
                    ConfiguredText(
                        text = "添加截图（可选，最多 3 张）",
                        color = c.labelColor,
                        style = AppTheme.type.label,
                    )
                    Spacer(Modifier.height(Dimens.spacing8))
                    // The picker returns one image per launch, so the limit of three is reached by
                    // repeated picks: with 2 shots the button is enabled, and once a third is
                    // added size becomes 3 and it disables.
                    RenderBlockButton(
                        text = "选择图片",
                        onClick = {
                            pickImagesLauncher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                        enabled = !state.isSubmitting && state.shots.size < 3,
                        variant = ButtonStyle.Outline,
                    )
                    Spacer(Modifier.height(8.dp))
                    ConfiguredText(
                        text = "支持 JPG、PNG、WebP，上传时自动压缩；可预览和移除",
                        color = c.textColor,
                        style = AppTheme.type.body,
                    )

                    if (state.shots.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The index only feeds the one-based label, so shot 0 reads as
                            // screenshot 1; removal and retry use shot.id.
                            state.shots.forEachIndexed { index, shot ->
                                ShotThumb(
                                    shot = shot,
                                    index = index,
                                    onRemove = {
                                        if (!state.isSubmitting) {
                                            // Removal is ignored while submitting even though the
                                            // remove button itself stays enabled, so the shot list
                                            // cannot shrink mid-submit.
                                            onRemoveImage(shot.id)
                                        }
                                    },
                                    onRetry = { onRetryUpload(shot.id) },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(Dimens.spacing12))
                }

                // The submit button below needs both isReadyToSubmit and finished category
                // loading, and shows its loading indicator while isSubmitting is true.
                Spacer(Modifier.height(Dimens.spacing12))

                // 提交按钮
                RenderBlockButton(
                    text = if (state.isSubmitting) "提交中…" else "提交反馈",
                    onClick = onSubmit,
                    enabled = state.isReadyToSubmit && !state.isLoadingCategories,
                    loading = state.isSubmitting,
                )
        }
    }
}

// ==================== 分类选择 ====================

@Composable
private fun CategorySelect(
    categories: List<FeedbackCategory>,
    selectedCode: String?,
    onSelectCategory: (String) -> Unit,
    enabled: Boolean,
) {
    // Local open flag; it is set by clicking the field and cleared on dismiss or on selection.
    val expanded = remember { mutableStateOf(false) }

    Box {
        // Falls back to an empty string when selectedCode is null or matches no category, for
        // example after a reload that no longer contains the chosen code.
        val displayName = categories.firstOrNull { it.code == selectedCode }?.name ?: ""
        SelectField(
            value = displayName,
            onClick = { expanded.value = true },
            modifier = Modifier.semantics { contentDescription = "问题分类" },
            placeholder = "请选择问题分类",
            enabled = enabled,
            testTag = "feedback-new-screen.category-select.input",
        )
        // The menu is hidden while disabled even if expanded is still true; the flag is not reset,
        // so the menu reappears once enabled becomes true again.
        DropdownMenu(
            expanded = expanded.value && enabled,
            onDismissRequest = { expanded.value = false },
        ) {
            // Each item reports its code, not its name, and closes the menu after selecting.
            for (cat in categories) {
                DropdownMenuItem(
                    text = { categoryItemLabel(cat) },
                    onClick = {
                        onSelectCategory(cat.code)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/**
 * Draws one screenshot as an 88 dp tile with upload status, an optional retry button and a remove
 * button; which source it loads depends on whether the shot already has a server path.
 */
@Composable
private fun ShotThumb(
    shot: FeedbackShot,
    index: Int,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
) {
    val c = AppTheme.colors
    // A server path wins and is resolved to a full URL through AppConfig; otherwise the local uri
    // is used, and the model may be null when neither is set.
    val model = shot.path?.let(AppConfig::resolveUrl) ?: shot.uri
    val imageState = rememberAsyncImagePainter(model)
    // The text fallback applies only to shots with a server path, in preview mode or when loading
    // fails; a shot with only a local uri always gets the image tile, even if its load fails.
    val showFallback = shot.path != null &&
        (LocalInspectionMode.current || imageState.state is AsyncImagePainter.State.Error)
    
    Column(
        modifier = Modifier.width(88.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showFallback) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConfiguredIcon(
                    icon = AppIcons.image,
                    tint = c.textColor,
                    modifier = Modifier.size(16.dp),
                    contentDescription = null,
                )
                ConfiguredText(
                    text = "待提交截图 ${index + 1}",
                    color = c.labelColor,
                    style = AppTheme.type.hint,
                )
            }
        } else {
            // Children draw in order: the placeholder icon first, the image over it once loaded,
            // then the progress or failure overlay on top.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(c.surfaceColor, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    icon = AppIcons.image,
                    tint = c.iconColor,
                    modifier = Modifier.size(24.dp),
                    contentDescription = null,
                )
                // The Image is added only when there is a source, so a shot with neither path nor
                // uri shows just the placeholder icon.
                if (shot.path != null || shot.uri != null) {
                    Image(
                        painter = imageState,
                        contentDescription = "待提交截图 ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // 上传中显示进度，上传失败时显示提示。
                if (shot.isUploading) {
                    // Uploading is checked first, so a shot flagged both uploading and failed
                    // shows the spinner, not the failure text.
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = c.progressColor,
                        strokeWidth = 2.dp,
                    )
                } else if (shot.isFailed) {
                    ConfiguredText(
                        text = "上传失败",
                        color = c.errorColor,
                        style = AppTheme.type.caption,
                    )
                }
            }
        }
        // The retry button sits outside both branches, so a failed shot offers retry whether it
        // shows the tile or the text fallback.
        if (shot.isFailed) {
            RenderButton(
                text = "重试上传",
                onClick = onRetry,
                modifier = Modifier.width(88.dp),
                style = ButtonStyle.Text,
                size = ButtonSize.Xs,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Remove is always shown; FeedbackNewScreen's onRemove wrapper decides whether the removal
        // takes effect.
        RenderButton(
            text = "移除",
            onClick = onRemove,
            modifier = Modifier.width(88.dp),
            style = ButtonStyle.Outline,
            size = ButtonSize.Xs,
        )
    }
}

/** The new-feedback screen under the name and callback names the new-feedback route uses. */
@Composable
fun feedbackNewScreenContent(
    state: FeedbackNewState,
    onCategoryChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onPickShot: (Uri) -> Unit,
    onRemoveShot: (String) -> Unit,
    onSubmit: () -> Unit,
    onLoadCategories: () -> Unit,
    onClearError: () -> Unit,
    onNavigateDetail: (String) -> Unit,
    onBack: () -> Unit,
    onRetryShot: (String) -> Unit,
) = FeedbackNewScreen(
    state, onCategoryChange, onContentChange, onPickShot, onRemoveShot, onSubmit, onLoadCategories, onClearError, onNavigateDetail, onBack,
    onRetryUpload = onRetryShot,
)
