/*
 * Wraps Material 3's ModalBottomSheet in a shared layout: a drawn grip bar, an optional title and
 * a content column with a height cap, all inside a styled box with a message host laid over it.
 * AppBottomSheet first merges its alias parameters, then builds a sheet state whose move to hidden
 * and whose back-press dismissal both follow the merged dismissible flag. The resolved sheet style
 * sets the inner box's modifier and content padding, and it is also provided through
 * LocalAppComponentStyle so nested components can read it. AppSheetActions gives callers a spaced
 * column for action rows inside the content.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    title: String? = null,
    scrollable: Boolean = true,
    styleName: String = "sheet",
    // Other names callers give the parameters above; the sheet's own grip and back gesture close it.
    testTag: String? = null,
    tag: String? = null,
    testId: String? = null,
    configuredTagContextKey: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    dismissEnabled: Boolean? = null,
    showCloseButton: Boolean = false,
    visible: Boolean = true,
    contentTag: String? = null,
    name: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning before any remember call means a hidden sheet leaves composition at once and its
    // sheet state is dropped, so showing it again starts from a fresh state.
    if (!visible) return
    // The alias wins when given: a non-null onDismissRequest replaces onDismiss, and a non-null
    // dismissEnabled overrides dismissible even when dismissible is true.
    val onDismiss = onDismissRequest ?: onDismiss
    val dismissible = dismissEnabled ?: dismissible
    // The first non-null of the six tag aliases, in this order, goes to optionalTestTag; with
    // testTag null and tag "x", the tag is "x".
    val modifier = modifier.optionalTestTag(testTag ?: tag ?: testId ?: configuredTagContextKey ?: contentTag ?: name)
    // skipPartiallyExpanded opens the sheet straight to its full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        // A non-dismissible sheet refuses to move to the hidden state.
        confirmValueChange = { value ->
            dismissible || value != SheetValue.Hidden
        },
    )
    // The configuration height is in dp, so at 800 dp the cap worked out below is 624 dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // The sheet is capped at 78% of the screen height.
    val sheetHeight = screenHeight * 0.78f
    // The style is looked up by the component kind "sheet" and the caller's styleName; its shape
    // goes to ModalBottomSheet.
    val sheetStyle = resolveComponentStyle("sheet", styleName)
    val sheetShape = sheetStyle.shape

    // The request reaches the caller only when dismissible is true. The built-in drag handle slot
    // is empty because the grip is drawn inside the content, and the transparent container leaves
    // the sheet's surface to the inner styled box.
    ModalBottomSheet(
        onDismissRequest = {
            if (dismissible) {
                onDismiss()
            }
        },
        modifier = modifier,
        sheetState = sheetState,
        dragHandle = null,
        shape = sheetShape,
        containerColor = Color.Transparent,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = dismissible),
    ) {
        // This Box exists so the overlay below can use matchParentSize and take the size of the
        // column rather than the screen.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .applyStyleModifier(style = sheetStyle, false),
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalAppComponentStyle provides sheetStyle) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SheetGrip()
                    // The cap subtracts the same three Dimens that SheetGrip uses for its top
                    // padding, bottom padding and bar height, so the grip plus this column stay
                    // within sheetHeight.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = sheetHeight - Dimens.spacing12 - Dimens.spacing20 - Dimens.spacing4Alt)
                            .padding(sheetStyle.contentPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The title is cut with an ellipsis after two lines and is followed by a
                        // spacing8 gap; a null title drops both.
                        if (title != null) {
                            appText(
                                text = title,
                                color = AppTheme.colors.sheetTitleColor,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = AppTheme.typography.sheetTitle,
                            )
                            Box(modifier = Modifier.height(Dimens.spacing8))
                        }

                        // With weight and fill set to false, this column takes at most the height
                        // left under the cap after the title. When scrollable is true, taller
                        // content scrolls within that height; when it is false, the column gets no
                        // more than that remaining height.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f, fill = false)
                                .then(
                                    if (scrollable) {
                                        Modifier.verticalScroll(rememberScrollState())
                                    } else {
                                        Modifier
                                    },
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            content()
                        }
                    }
                }

                Box(
                    modifier = Modifier.matchParentSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The host is pinned to the bottom centre of the overlay, so messages appear
                    // over the lower edge of the sheet's content.
                    AppMessageHost(
                        state = LocalAppMessage.current,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }
        }
    }
}

/**
 * Stacks the action children at full width, with spacing12 between them and spacing16 above the
 * group.
 */
@Composable
fun AppSheetActions(
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.spacing16),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * The grip is only a drawn bar with no gesture code; its padding and bar height are the amounts
 * AppBottomSheet subtracts from the content cap.
 */
@Composable
private fun SheetGrip() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.spacing12, bottom = Dimens.spacing20),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(Dimens.spacing36Alt)
                .height(Dimens.spacing4Alt)
                .background(
                    AppTheme.colors.gripColor,
                    RoundedCornerShape(Dimens.maxWidth999),
                ),
        )
    }
}
