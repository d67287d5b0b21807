/*
 * Adapters that turn the screens' many spellings of a parameter into a single call to a component
 * of this package. Most wrappers pick a value with an elvis chain, so the earliest non-null
 * synonym wins and the last fallback applies when none is given. Boolean synonyms are combined
 * instead: && for enabled flags and || for busy flags. Test-tag synonyms pass through firstTag
 * before optionalTestTag. rememberHaptic is the only function here that remembers a value, keyed
 * to the current view.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import app.model.ReadingEntry
import app.model.ShopProduct
import app.theme.AppDimens
import app.theme.AppTheme

// The names the screens call the components of this package by. Each one only hands its arguments
// to the component it stands for (the GAPS "one thing under several names" clusters), so the
// screens keep their lines as written.

typealias AppConfig = app.config.AppConfig
/**
 * These five names all denote SkeletonKind itself, so a value written under any of them is a
 * SkeletonKind and can be mixed freely with the others.
 */
typealias SkeletonLayout = SkeletonKind
typealias SkeletonPreset = SkeletonKind
typealias SkeletonStyle = SkeletonKind
typealias SkeletonVariant = SkeletonKind
typealias PageSkeletonKind = SkeletonKind

/**
 * Both getters hand back the LocalAppMessage object itself, so a value provided through one name
 * is read through any of the others.
 */
val LocalAppMessageState get() = LocalAppMessage
val AppMessage get() = LocalAppMessage
/**
 * This name is the sound-player local itself, not a separate local.
 */
val LocalClickFeedback get() = LocalSoundPlayer
/**
 * Both names return LocalComponentStyle.
 */
val LocalAppComponentStyle get() = LocalComponentStyle
val LocalComponentStyleEngine get() = LocalComponentStyle

/**
 * Returns the first non-null tag in argument order, or null when every tag is null. An empty
 * string still counts as a tag; for example, firstTag(null, "a", "b") gives "a".
 */
private fun firstTag(vararg tags: String?): String? = tags.firstOrNull { it != null }

/**
 * The text is label when set, otherwise text. The style is chosen in the order style, variant,
 * tone, then Primary, and the size in the order sizeStyle, size, then Md. enabled && enable means
 * either flag can turn the button off, and loading is true if any of loading, busy or isLoading is
 * true. leadingIcon wins over icon. For example, RenderButton(text = "A", label = "B", busy =
 * true, enable = false) passes text B, enabled false and loading true.
 */
@Composable
fun RenderButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    variant: ButtonStyle? = null,
    size: ButtonSize? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    selected: Boolean = false,
    error: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null,
    style: ButtonStyle? = null,
    label: String? = null,
    busy: Boolean = false,
    isLoading: Boolean = false,
    enable: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    sizeStyle: ButtonSize? = null,
    tone: ButtonStyle? = null,
    testId: String? = null,
    tag: String? = null,
    testTagRoot: String? = null,
    config: String = "button",
    trailingIcon: (@Composable () -> Unit)? = null,
) = AppButton(
    label ?: text, onClick, modifier.optionalTestTag(firstTag(testTag, testId, tag, testTagRoot)), style ?: variant ?: tone ?: ButtonStyle.Primary,
    sizeStyle ?: size ?: ButtonSize.Md, enabled && enable, config, loading || busy || isLoading, selected, error, leadingIcon ?: icon, trailingIcon,
)

/**
 * Only trailingIcon is forwarded among the optional extras; loading, selection, error and the
 * leading icon keep AppButton's own defaults.
 */
@Composable
fun Button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonStyle = ButtonStyle.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    trailingIcon: (@Composable () -> Unit)? = null,
) = AppButton(text, onClick, modifier, variant, size, enabled, trailingIcon = trailingIcon)

/**
 * Always calls the block form; size and loading keep AppBlockButton's defaults.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, style: ButtonStyle = ButtonStyle.Primary, enabled: Boolean = true) =
    AppBlockButton(text, onClick, modifier, style, enabled = enabled)

/**
 * Resolves its arguments the same way as RenderButton, with three differences: click replaces
 * onClick when given, the size falls back to Lg instead of Md, and leadingIcon has no icon
 * synonym.
 */
@Composable
fun RenderBlockButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    variant: ButtonStyle? = null,
    size: ButtonSize? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    selected: Boolean = false,
    error: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null,
    style: ButtonStyle? = null,
    label: String? = null,
    busy: Boolean = false,
    isLoading: Boolean = false,
    enable: Boolean = true,
    tone: ButtonStyle? = null,
    testId: String? = null,
    tag: String? = null,
    config: String = "button",
    trailingIcon: (@Composable () -> Unit)? = null,
    click: (() -> Unit)? = null,
) = AppBlockButton(
    label ?: text, click ?: onClick, modifier.optionalTestTag(firstTag(testTag, testId, tag)), style ?: variant ?: tone ?: ButtonStyle.Primary,
    size ?: ButtonSize.Lg, enabled && enable, loading || busy || isLoading, selected, error, config, leadingIcon, trailingIcon,
)

/**
 * label becomes the button text, and the style is left at AppBlockButton's default.
 */
@Composable
fun Block(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AppBlockButton(label, onClick, modifier, enabled = enabled)

/**
 * The default style is read from AppTheme.type.body each time the function is called without a
 * style, so it follows the typography currently provided.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null,
    styleConfig: StyleConfig? = null,
) = ConfiguredText(text, modifier, color, fontWeight = fontWeight, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style, styleConfig = styleConfig)

/**
 * The AnnotatedString overload has no fontWeight or styleConfig, so those stay at ConfiguredText's
 * defaults.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
) = ConfiguredText(text, modifier, color, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style)

/**
 * Takes the same parameters as the String form of Text and makes the same ConfiguredText call.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null,
    styleConfig: StyleConfig? = null,
) = ConfiguredText(text, modifier, color, fontWeight = fontWeight, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style, styleConfig = styleConfig)

/**
 * Only the colour and style are forwarded; alignment, overflow and line limits stay at
 * ConfiguredText's defaults.
 */
@Composable
fun ConfiguredAnnotatedText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
) = ConfiguredText(text, modifier, color, style = style)

@Composable
fun Icon(
    imageVector: ImageVector? = null,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = AppTheme.colors.iconTint,
    icon: ImageVector? = null,
    painter: Any? = null,
    size: Dp? = null,
    containerColor: Color? = null,
) {
    // size is applied before background, so the container colour fills exactly the requested size.
    val sized = if (size != null) modifier.size(size) else modifier
    val boxed = if (containerColor != null) sized.background(containerColor) else sized
    // A Painter goes straight to the material3 Icon. Otherwise the vector is picked in the order
    // imageVector, icon, painter cast to ImageVector, then AppIcons.Info. A painter of any other
    // type, or no icon at all, therefore draws the Info icon.
    if (painter is Painter) androidx.compose.material3.Icon(painter, contentDescription, boxed, tint)
    else ConfiguredIcon(imageVector ?: icon ?: painter as? ImageVector ?: AppIcons.Info, contentDescription, boxed, tint)
}

/**
 * testId becomes a test tag only through optionalTestTag, which receives null when testId is
 * absent.
 */
@Composable
fun AppIconView(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, testId: String? = null, tint: Color = AppTheme.colors.iconTint) =
    ConfiguredIcon(icon, contentDescription, modifier.optionalTestTag(testId), tint)

/**
 * The text shown is message, then error, then the fixed default text. title keeps its own default
 * and is passed separately.
 */
@Composable
fun errorState(
    error: String? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
    message: String? = null,
    title: String = "加载失败",
) = ErrorState(message ?: error ?: "加载失败", onRetry, modifier, title)

/**
 * A null error falls back to the same default text as errorState, and the title stays at
 * ErrorState's default.
 */
@Composable
fun StateView(error: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    ErrorState(error ?: "加载失败", onRetry, modifier)

/**
 * The description is the first non-null of description, body, subtitle, message and text. The
 * action label is the first of actionLabel, actionText, primaryLabel and ctaText, and the handler
 * is onAction, else onPrimary. For example, emptyState("Empty", subtitle = "s", ctaText = "Go")
 * passes description s and label Go with a null handler.
 */
@Composable
fun emptyState(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: ImageVector = AppIcons.box,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    body: String? = null,
    subtitle: String? = null,
    message: String? = null,
    text: String? = null,
    actionText: String? = null,
    primaryLabel: String? = null,
    ctaText: String? = null,
    onPrimary: (() -> Unit)? = null,
) = EmptyState(
    title, modifier, description ?: body ?: subtitle ?: message ?: text, icon,
    actionLabel ?: actionText ?: primaryLabel ?: ctaText, onAction ?: onPrimary,
)

@Composable
fun offlineBanner(
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    message: String? = null,
    error: String? = null,
    text: String? = null,
    walletErrorName: String? = null,
    onClick: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
) {
    // The first non-null of message, error, text and walletErrorName becomes the banner text.
    val shown = message ?: error ?: text ?: walletErrorName
    // With no handler given, retry is an empty lambda, so the banner always receives a callback.
    val retry = onRetry ?: onClick ?: onRefresh ?: {}
    // When no text was found, the message argument is left out entirely, so OfflineBanner's own
    // default applies instead of a null.
    if (shown != null) OfflineBanner(retry, modifier, shown) else OfflineBanner(retry, modifier)
}

/**
 * message replaces text whenever it is non-null. onClick is passed by name because the other
 * arguments fill the earlier positions.
 */
@Composable
fun noticeBar(
    text: String = "",
    modifier: Modifier = Modifier,
    tone: Tone = Tone.Brand,
    icon: (@Composable () -> Unit)? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    message: String? = null,
) = NoticeBar(message ?: text, modifier, tone, icon, actionText, onAction, onClick = onClick)

/**
 * The text is label over text, and the tone is semanticTone over tone. The kind string is the
 * first of style, type and styleKey, otherwise styleKind, which defaults to "tag".
 */
@Composable
fun stateChip(
    text: String = "",
    tone: Tone = Tone.Brand,
    modifier: Modifier = Modifier,
    emphasised: Boolean = false,
    solid: Boolean = false,
    styleKind: String = "tag",
    testTag: String? = null,
    label: String? = null,
    semanticTone: Tone? = null,
    style: String? = null,
    type: String? = null,
    styleKey: String? = null,
    textStyle: TextStyle? = null,
) = StateChip(label ?: text, semanticTone ?: tone, modifier.optionalTestTag(testTag), emphasised, solid, style ?: type ?: styleKey ?: styleKind)

/**
 * Builds its own Modifier, so callers cannot pass one; the emphasis, solid and kind options stay
 * at StateChip's defaults.
 */
@Composable
fun noticeTag(text: String, tone: Tone = Tone.Brand, testTag: String? = null) = StateChip(text, tone, Modifier.optionalTestTag(testTag))

/**
 * destructive is passed as danger, and the cancel text stays at ConfirmDialog's default.
 */
@Composable
fun confirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确认",
    destructive: Boolean = false,
    loading: Boolean = false,
) = ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, danger = destructive, loading = loading)

/**
 * Unlike confirmDialog, this sets the cancel text and never sets danger.
 */
@Composable
fun showConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确认",
    dismissText: String = "取消",
    loading: Boolean = false,
) = ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, cancelText = dismissText, loading = loading)

/**
 * scrollable is always false here, and testTag wins over testId.
 */
@Composable
fun appBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    testId: String? = null,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = AppBottomSheet(onDismiss, modifier, title = title, scrollable = false, testTag = firstTag(testTag, testId), content = content)

/**
 * Both sheet-action names call AppSheetActions with the same content.
 */
@Composable
fun appSheetActions(content: @Composable ColumnScope.() -> Unit) = AppSheetActions(content)

@Composable
fun AppBottomSheetActions(content: @Composable ColumnScope.() -> Unit) = AppSheetActions(content)

/** Modifier.coinDetails under the names the screens use; the first text given is the exact amount shown. */
@Composable
fun Modifier.coinDetailsModifier(
    exactText: String? = null,
    onConfirm: (() -> Unit)? = null,
    amount: String? = null,
    contentDescription: String? = null,
    originalContent: String? = null,
    accessibleName: String? = null,
    spokenStatus: String? = null,
    coinDetailsTitle: String? = null,
    onClick: (() -> Unit)? = null,
): Modifier = coinDetails(exactText ?: originalContent ?: accessibleName ?: contentDescription ?: amount ?: spokenStatus ?: coinDetailsTitle.orEmpty(), onConfirm ?: onClick)

/**
 * The forwarding call is positional. onClick fills the onConfirm slot, and spokenStatus, which has
 * no parameter here, is passed as null. The text is therefore chosen in the order exactText,
 * originalContent, accessibleName, contentDescription, amount, then coinDetailsTitle, and it is an
 * empty string when all of them are null.
 */
@Composable
fun coinDetailsModifier(
    modifier: Modifier,
    exactText: String? = null,
    amount: String? = null,
    contentDescription: String? = null,
    originalContent: String? = null,
    accessibleName: String? = null,
    coinDetailsTitle: String? = null,
    onClick: (() -> Unit)? = null,
): Modifier = modifier.coinDetailsModifier(exactText, onClick, amount, contentDescription, originalContent, accessibleName, null, coinDetailsTitle)

/**
 * Passing onImeSearch switches the IME action to Search and makes it the handler, unless
 * onImeAction is also given; then onImeAction runs while the action still shows Search. A
 * contentDescription is added to the modifier as semantics. hint overrides placeholder, name fills
 * label only when label is null, and errorText fills error only when error is null.
 */
@Composable
internal fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    singleLine: Boolean = true,
    error: String? = null,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null,
    errorText: String? = null,
    hint: String? = null,
    onImeSearch: (() -> Unit)? = null,
    contentDescription: String? = null,
    name: String? = null,
) = AppTextField(
    value, onValueChange, hint ?: placeholder,
    if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier,
    label ?: name, keyboardType, if (onImeSearch != null) ImeAction.Search else imeAction, onImeAction ?: onImeSearch,
    singleLine = singleLine, error = error ?: errorText, enabled = enabled, leadingIcon = leadingIcon, testTag = testTag,
)

/**
 * There is no modifier parameter, so the field gets AppTextField's default modifier.
 */
@Composable
internal fun ConfiguredTextField(value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text, placeholder: String = "", label: String? = null, name: String? = null) =
    AppTextField(value, onValueChange, placeholder, label = label ?: name, keyboardType = keyboardType)

/**
 * Forwards only the value, placeholder, modifier, IME action and its handler, and the leading
 * icon; the label, error and test tag keep AppTextField's defaults.
 */
@Composable
internal fun AppInput(value: String, onValueChange: (String) -> Unit, placeholder: String = "", modifier: Modifier = Modifier, imeAction: ImeAction = ImeAction.Default, onImeAction: (() -> Unit)? = null, leadingIcon: (@Composable () -> Unit)? = null) =
    AppTextField(value, onValueChange, placeholder, modifier, imeAction = imeAction, onImeAction = onImeAction, leadingIcon = leadingIcon)

/**
 * minLines and maxLines both default to 5, so the area stays five lines tall unless one of them is
 * passed. testTag wins over testTagRoot.
 */
@Composable
internal fun TextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    minLines: Int = 5,
    maxLines: Int = 5,
    enabled: Boolean = true,
    label: String? = null,
    error: String? = null,
    testTag: String? = null,
    testTagRoot: String? = null,
) = AppTextArea(value, onValueChange, placeholder, modifier, minLines, maxLines, enabled, label, error, testTag = firstTag(testTag, testTagRoot))

@Composable
internal fun SelectField(
    value: String,
    onClick: () -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    error: String? = null,
    testTag: String? = null,
) = AppSelectField(value, onClick, placeholder, modifier, label, enabled, error, testTag = testTag)

/**
 * A null onCheckedChange disables the box whatever enabled says, and an empty handler is passed in
 * its place so AppCheckbox always receives a function.
 */
@Composable
fun Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, label: String = "", enabled: Boolean = true) =
    AppCheckbox(checked, onCheckedChange ?: {}, label, modifier, enabled && onCheckedChange != null)

@Composable
internal fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    AppSwitch(checked, onCheckedChange, modifier, enabled)

@Composable
fun AppSegmentedControl(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) =
    SegmentedControl(options, selectedIndex, onSelect, modifier)

@Composable
fun filterRow(
    options: List<String>? = null,
    selectedIndex: Int = 0,
    onSelect: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    visible: List<Int>? = null,
    items: List<String>? = null,
    labels: List<String>? = null,
    activeIndex: Int? = null,
    markedIndices: List<Int>? = null,
    visibleIndices: List<Int>? = null,
    onSelected: ((Int) -> Unit)? = null,
    values: List<Int>? = null,
) {
    // The options are the first non-null of options, items and labels, else an empty list.
    val all = options ?: items ?: labels ?: emptyList()
    // The index is activeIndex over selectedIndex. The visible indices are the first non-null of
    // visible, visibleIndices, values and markedIndices, else every index of all. For example,
    // three labels and no index list give [0, 1, 2], while no labels at all give an empty list.
    FilterRow(all, activeIndex ?: selectedIndex, onSelect ?: onSelected ?: {}, modifier, visible ?: visibleIndices ?: values ?: markedIndices ?: all.indices.toList())
}

/**
 * enabledIndices defaults to every label index, so all labels are visible unless a subset is
 * passed.
 */
@Composable
fun TxFilterRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, enabledIndices: List<Int> = labels.indices.toList()) =
    FilterRow(labels, selectedIndex, onSelect, visible = enabledIndices)

/**
 * highlightedIndexes defaults to every name index.
 */
@Composable
fun categoryButtons(names: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, highlightedIndexes: List<Int> = names.indices.toList()) =
    CurationCategoryButtons(names, selectedIndex, onSelect, highlightedIndexes)

@Composable
fun sortButtons(labels: List<String>, sortIndex: Int, onSelected: (Int) -> Unit, modifier: Modifier = Modifier) =
    CurationSortButtons(labels, sortIndex, onSelected, modifier)

/**
 * The Boolean passed is true only when neither fullWidth nor single is set; for example, single =
 * true passes false. Without a handler the click is an empty lambda.
 */
@Composable
fun directoryArticle(
    entry: ReadingEntry,
    modifier: Modifier = Modifier,
    fullWidth: Boolean = false,
    single: Boolean = false,
    onOpen: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = CurationDirectoryArticle(entry, !(fullWidth || single), onOpen ?: onClick ?: {}, modifier)

/**
 * Follows the same rule as directoryArticle, with singleColumn in place of single.
 */
@Composable
fun directoryProduct(
    product: ShopProduct,
    modifier: Modifier = Modifier,
    fullWidth: Boolean = false,
    singleColumn: Boolean = false,
    onOpen: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = CurationDirectoryProduct(product, !(fullWidth || singleColumn), onOpen ?: onClick ?: {}, modifier)

@Composable
fun ListRow(title: String, icon: ImageVector? = null, onClick: (() -> Unit)? = null, testTag: String? = null) =
    AppListRow(title, icon = icon, onClick = onClick, testTag = testTag)

/**
 * actions is passed as menus and content as trailingContent.
 */
@Composable
fun NavBar(title: String, subtitle: String? = null, testTag: String? = null, onBack: (() -> Unit)? = null, actions: Map<String, () -> Unit> = emptyMap(), content: @Composable RowScope.() -> Unit = {}) =
    AppNavBar(title, subtitle = subtitle, onBack = onBack, menus = actions, trailingContent = content, testTag = testTag)

/**
 * testId becomes testTag, and the bar has no subtitle or actions.
 */
@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)? = null, testId: String? = null) =
    AppNavBar(title, onBack = onBack, testTag = testId)

@Composable
fun appDivider(modifier: Modifier = Modifier, color: Color = AppTheme.colors.divider) = AppDivider(modifier, color)

@Composable
fun appProgress(value: Float, modifier: Modifier = Modifier) = AppProgress(value, modifier)

@Composable
fun pinnedTag() = PinnedTag()

/**
 * Draws the Record skeleton unless another kind is passed.
 */
@Composable
fun loadingState(kind: SkeletonKind = SkeletonKind.Record) = PageSkeleton(kind)

/**
 * Reads AppTheme.dimens, so it can only be called during composition.
 */
@Composable
fun dimens(): AppDimens = AppTheme.dimens

/**
 * All four key functions return stableKey(id, index) for the same arguments, so keys made under
 * different names match.
 */
fun stableItemKey(id: Any?, index: Int): Any = stableKey(id, index)
fun stableListKey(id: Any?, index: Int): Any = stableKey(id, index)
fun itemKey(id: Any?, index: Int): Any = stableKey(id, index)
fun listKey(id: Any?, index: Int): Any = stableKey(id, index)

fun formatGroupedInt(value: Int): String = formatGrouped(value)
@JvmName("groupDigitsIntOf") fun Int.groupDigitsInt(): String = formatGrouped(this)
fun groupDigitsInt(value: Int): String = formatGrouped(value)
@JvmName("formatOf") fun Int.format(): String = formatInt(this)
/**
 * Needs a separate JVM name for the same reason: formatCompact(value: Int) further down would
 * otherwise share its signature.
 */
@JvmName("formatCompactOf") fun Int.formatCompact(): String = formatCompactInt(this)
/**
 * max may be null and is handed to formatRange as it is.
 */
fun formatCoinRange(min: Int, max: Int?): String = formatRange(min, max)

/**
 * Calls the pressable overload that takes the click handler first, not the trailing-lambda form
 * below.
 */
@Composable
fun Modifier.appClickable(onClick: () -> Unit, enabled: Boolean = true): Modifier = pressable(onClick, enabled)

/** `Modifier.pressable(enabled) { … }`: the click handler given as a trailing lambda. */
@Composable
fun Modifier.pressable(enabled: Boolean = true, role: androidx.compose.ui.semantics.Role = androidx.compose.ui.semantics.Role.Button, block: () -> Unit): Modifier =
    pressable(onClick = block, enabled = enabled, role = role)

/**
 * This, applyDialogStyle, applyInteraction and componentStyleModifier each call applyStyleModifier
 * with only the style; applyComponentStyle alone passes applyPadding.
 */
fun Modifier.componentStyle(style: StyleConfig): Modifier = applyStyleModifier(style)

/**
 * Named like a type, so ComponentStyle(json) reads as a constructor while returning a StyleConfig.
 */
fun ComponentStyle(json: org.json.JSONObject): StyleConfig = StyleConfig(json)

/** `AppIcon(icon = …)` draws an icon (the AppIcon type is the skeleton kind). */
@Composable
fun AppIcon(icon: ImageVector, contentDescription: String? = null, modifier: Modifier = Modifier, tint: Color = AppTheme.colors.iconTint) =
    ConfiguredIcon(icon, contentDescription, modifier, tint)

/** pressable already scales while pressed; a separate pressScale adds nothing more. */
fun Modifier.pressScale(): Modifier = this

/**
 * offline() returns a composable lambda rather than drawing. The icon, its AppTheme size and its
 * warning colour are resolved only where that lambda is invoked.
 */
object BannerIcons {
    @Composable
    fun offline(): @Composable () -> Unit = { ConfiguredIcon(AppIcons.offline, null, Modifier.size(AppTheme.dimens.spacing16), AppTheme.colors.warnForeground) }
}

object IdValueHelper {
    fun toIdValue(id: String, fallback: Int): Any = app.ui.components.toIdValue(id, fallback)
}

object PageNavigation {
    /**
     * Returns the LocalPageClickHandler object itself, so providing it and reading it go through
     * the same local.
     */
    val localPageClickHandler get() = LocalPageClickHandler
    fun resolvePageKind(page: String) = app.ui.components.resolvePageKind(page)
    fun iconForName(name: String) = iconFor(name)
}

object Cards {
    /**
     * tag is passed as testTag, and the modifier moves to the first position in the target call.
     */
    @Composable
    fun AppCard(tag: String? = null, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
        app.ui.components.AppCard(modifier, onClick = onClick, testTag = tag, content = content)
}

/**
 * Matches the String form of Text but has no fontWeight or styleConfig.
 */
@Composable
fun appText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
) = ConfiguredText(text, modifier, color, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style)

/**
 * slot defaults to kind, so componentStyle receives the same string twice when only kind is given.
 */
@Composable
fun resolveComponentStyle(kind: String, slot: String = kind) = componentStyle(kind, slot)

@Composable
fun messageHost(messages: AppMessageState, modifier: Modifier = Modifier) = AppMessageHost(messages, modifier)

@Composable
fun rememberHaptic(): HapticHelper {
    val view = androidx.compose.ui.platform.LocalView.current
    // The helper is remembered per View: a new View creates a new HapticHelper, and recomposition
    // with the same View reuses the old one.
    return androidx.compose.runtime.remember(view) { HapticHelper(view) }
}

fun Modifier.applyDialogStyle(style: StyleConfig): Modifier = applyStyleModifier(style)

/**
 * path defaults to page, role to an empty string and states to an empty set.
 */
@Composable
fun rememberComponentStyleEngine(page: String, path: String = page, role: String = "", states: Set<String> = emptySet()) =
    componentStyle(page, path, role, states)

/**
 * interactionSource may be null and is passed by name to pressable.
 */
@Composable
fun Modifier.pressableSurface(onClick: () -> Unit, interactionSource: androidx.compose.foundation.interaction.MutableInteractionSource? = null): Modifier =
    pressable(onClick, interactionSource = interactionSource)

fun Modifier.applyInteraction(style: StyleConfig): Modifier = applyStyleModifier(style)

fun Modifier.applyComponentStyle(style: StyleConfig, applyPadding: Boolean = true): Modifier = applyStyleModifier(style, applyPadding)

fun Modifier.componentStyleModifier(style: StyleConfig): Modifier = applyStyleModifier(style)

/**
 * tone is passed as variant, and it is empty by default.
 */
@Composable
fun rememberComponentStyle(role: String, tone: String = "") = componentStyle(role, variant = tone)

fun groupDigits(value: Int): String = formatGrouped(value)
fun formatCompact(value: Int): String = formatCompactInt(value)
val ShopProduct.isSoldOut: Boolean get() = soldOut

/**
 * The lower-case form has no loading, icon or test-tag options.
 */
@Composable
fun appButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonStyle = ButtonStyle.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
) = AppButton(label, onClick, modifier, variant, size, enabled)

fun Modifier.fillWidth(): Modifier = fillMaxWidth()

/** `pageWidth(modifier)`: Modifier.pageWidth as a plain function. */
fun pageWidth(modifier: Modifier, width: Dp = app.theme.Dimens.maxWidth): Modifier = modifier.pageWidth(width)
