/*
 * Draws a three-page onboarding flow in Jetpack Compose: a header with logo, app name and skip
 * action, a horizontal pager of pages, and a fixed footer with page dots, a next/finish button and
 * the current page's rule text. Every navigation input (back press, dot tap, next button, swipe)
 * moves the one shared PagerState. Button and back moves go through scrollToPage, which animates
 * on the remembered coroutine scope. The locked flag turns off swiping, skip, dots, next and back
 * together. Each page renders an illustration via showRouteIllustration and feature cards via
 * FeatureRow, with icon names resolved through iconFor.
 */
package app.launch

import app.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.AppConfig
import app.model.OnboardingConfig
import app.model.OnboardingFeature
import app.model.OnboardingPage
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies exactly three pages plus the shared labels in content. showShopNote adds a
 * note on the third page in place of its chips. locked freezes all navigation while the screen
 * stays visible. onFinish is invoked directly from the skip, next and back handlers, with no
 * animation first.
 */
@Composable
fun showOnboarding(
    content: OnboardingConfig,
    pages: List<OnboardingPage>,
    showShopNote: Boolean,
    locked: Boolean = false,
    onFinish: () -> Unit
) {
    // Throws IllegalArgumentException unless there are exactly three pages. The "0N / 03" counter,
    // the spoken "of 3" dot description and the per-page icon list in showRouteIllustration all
    // assume this count.
    require(pages.size == 3)
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // The count is read through a lambda, so it tracks the pages list passed in; given the require
    // above, it is 3.
    val state = rememberPagerState(pageCount = { pageCount(pages) })
    // currentPage follows the page nearest the snap position, so the footer rule text below can
    // change partway through a swipe rather than when it settles.
    val page = pages[state.currentPage]

    // The BackHandler is always enabled, so while locked a back press is consumed and nothing
    // happens. Otherwise it steps back one page, or finishes when already on the first page.
    BackHandler {
        onBackClick(locked, state, onFinish, scope)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .testTag("onboarding"),
        contentAlignment = Alignment.TopCenter
    ) {
        // Content is capped at 480dp wide, centred by the outer Box on wide screens, and kept
        // clear of the status and navigation bars.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 16.dp)
                    .heightIn(min = 55.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The logo is decorative: a null contentDescription keeps it out of accessibility
                // output, and the app name beside it is read instead.
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(23.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) takes the leftover width, pushing the skip action to the end edge.
                Text(
                    text = stringResource(R.string.app_name),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = AppTheme.type.body.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold)
                )
                // The 48dp minimum gives the small skip text a full touch target. It calls
                // onFinish directly, bypassing the remaining pages, and is disabled while locked.
                Box(
                    modifier = Modifier
                        .sizeIn(minHeight = 48.dp, minWidth = 48.dp)
                        .clickable(enabled = !locked, role = Role.Button, onClick = onFinish),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        content.skipLabel,
                        color = colors.textSecondary,
                        style = AppTheme.type.body.copy(fontSize = 12.sp)
                    )
                }
            }
            // Swiping is off when locked, and scrollToPage also refuses programmatic scrolls then,
            // so the pager cannot move at all in that state.
            HorizontalPager(
                state = state,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("onboarding-pager"),
                userScrollEnabled = !locked
            ) { index ->
                val item = pages[index]
                // Each composed page keeps its own requester, so the effect below targets that
                // page's heading only.
                val focusRequester = remember { FocusRequester() }
                val currentPage = state.settledPage
                // Move focus to the heading once this page has settled
                LaunchedEffect(currentPage) {
                    // More than one page can be composed at once, for example during a swipe, and
                    // each page reruns this effect when settledPage changes. The index check lets
                    // only the settled page take focus. For example, settling on 1 focuses page
                    // 1's heading, while pages 0 and 2 do nothing.
                    if (state.settledPage == index) {
                        focusRequester.requestFocus()
                    }
                }
                // The page body scrolls vertically on its own, so long text on small screens stays
                // reachable while the header and footer stay fixed.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 10.dp)
                ) {
                    showRouteIllustration(content, item, index)
                    Column(modifier = Modifier.padding(horizontal = 26.dp)) {
                        Row(
                            modifier = Modifier.padding(top = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The counter is built by concatenation: index 0 gives "01 / 03" and
                            // index 2 gives "03 / 03". The leading zero and the total are fixed,
                            // matching the three-page require.
                            Text(
                                text = "0" + (index + 1) + " / 03",
                                color = colors.subtleText,
                                style = AppTheme.type.caption.copy(fontSize = 10.sp)
                            )
                            Text(
                                text = item.step,
                                color = colors.textSecondary,
                                style = AppTheme.type.caption.copy(fontSize = 10.sp)
                            )
                        }
                        // The title block is the focus target. focusable plus mergeDescendants
                        // makes all title lines one node, marked as a heading and as a polite live
                        // region so it is announced when focus lands after a page change.
                        Column(
                            modifier = Modifier
                                .padding(top = 10.dp, bottom = 12.dp)
                                .focusRequester(focusRequester)
                                .focusable()
                                .semantics(mergeDescendants = true) {
                                    heading()
                                    liveRegion = LiveRegionMode.Polite
                                }
                                .testTag("onboarding-heading-$index")
                        ) {
                            // title is a list of lines. The first line is drawn in the highlight
                            // colour and every later line in the subtle colour.
                            item.title.forEachIndexed { lineIndex, line ->
                                Text(
                                    text = line,
                                    color = if (lineIndex == 0) {
                                        colors.highlight
                                    } else {
                                        colors.subtleText
                                    },
                                    style = AppTheme.type.headline.copy(
                                        fontSize = 28.sp,
                                        fontWeight = FontWeight.Bold,
                                        lineHeight = 38.sp
                                    )
                                )
                            }
                        }
                        Text(
                            text = item.description,
                            color = colors.textSecondary,
                            style = AppTheme.type.body.copy(fontSize = 12.sp, lineHeight = 22.sp)
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each feature becomes one card, with 8dp between cards.
                            item.features.forEach { feature ->
                                FeatureRow(colors = colors, feature = feature)
                            }
                        }
                        // On the third page (index 2), when showShopNote is set, the shop note
                        // takes the chip row's place, so that page's chips are not drawn. Other
                        // pages show a chip row only when they have chips.
                        if (index == 2 && showShopNote) {
                            Row(
                                modifier = Modifier.padding(top = 17.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = AppIcons.bag,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = colors.subtleText
                                )
                                // shopNoteFor is given the configured brand name to build the note
                                // text.
                                Text(
                                    content.shopNoteFor(AppConfig.brandName),
                                    color = colors.subtleText,
                                    style = AppTheme.type.caption.copy(
                                        fontSize = 10.sp,
                                        lineHeight = 19.sp
                                    )
                                )
                            }
                        } else if (item.chips.isNotEmpty()) {
                            Row(
                                modifier = Modifier.padding(top = 17.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Each chip is a small rounded pill; the row does not wrap, so
                                // many chips extend past the available width.
                                item.chips.forEach { chip ->
                                    Text(
                                        text = chip,
                                        modifier = Modifier
                                            .background(colors.chipBackground, RoundedCornerShape(5.dp))
                                            .padding(horizontal = 8.dp),
                                        color = colors.subtleText,
                                        style = AppTheme.type.caption.copy(
                                            fontSize = 9.sp,
                                            lineHeight = 20.sp
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The footer sits outside the pager, so the dots, button and rule stay put while pages
            // slide.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // One dot per page. active follows currentPage, so the highlight moves
                    // mid-swipe, like the rule text.
                    pages.indices.forEach { index ->
                        val active = index == state.currentPage
                        // The 48dp box is both the tap target and the semantics node; the visible
                        // dot inside is much smaller.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .semantics { describePage(index, state, this) }
                                .clickable(
                                    enabled = !locked,
                                    role = Role.Tab
                                ) {
                                    // Tapping a dot animates to that page. Tapping the current dot
                                    // animates to the page it is already on.
                                    onDotClick(index, locked, scope, state)
                                }
                                .testTag("onboarding-dot-$index"),
                            contentAlignment = Alignment.Center
                        ) {
                            // The active dot is drawn as a 23×6dp accent pill and the others as
                            // 6dp circles, so the row width shifts as the active dot changes.
                            Box(
                                modifier = Modifier
                                    .size(width = if (active) 23.dp else 6.dp, height = 6.dp)
                                    .background(
                                        if (active) colors.accent else colors.dotInactive,
                                        CircleShape
                                    )
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .background(colors.buttonBackground, RoundedCornerShape(15.dp))
                        .clickable(
                            enabled = !locked && !state.isScrollInProgress,
                            role = Role.Button
                        ) {
                            // The button is disabled while any scroll runs, as well as when
                            // locked, so a tap can't start a new scroll while one is under way.
                            // onNextClick therefore sees currentPage on a settled page.
                            onNextClick(state, pages, onFinish, locked, scope)
                        }
                        .testTag("onboarding-next"),
                    horizontalArrangement = Arrangement.spacedBy(15.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the finish label on the last page, matching the case where onNextClick
                    // calls onFinish instead of scrolling.
                    Text(
                        text = if (state.currentPage == pages.lastIndex) {
                            content.finishLabel
                        } else {
                            content.nextLabel
                        },
                        color = colors.buttonText,
                        style = AppTheme.type.button.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    )
                    // The arrow is decorative; the button is announced by its text label.
                    Icon(
                        imageVector = AppIcons.arrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.buttonText
                    )
                }
                // Shows the rule of the pager's current page. The 30dp minimum height keeps the
                // footer from shrinking when a rule is short.
                Text(
                    text = page.rule,
                    color = colors.noteText,
                    style = AppTheme.type.caption.copy(fontSize = 10.sp, lineHeight = 16.sp),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 12.dp)
                        .heightIn(min = 30.dp)
                )
            }
        }
    }
}

/**
 * Supplies the count for the pager's pageCount lambda.
 */
private fun pageCount(list: List<OnboardingPage>): Int = list.size

/**
 * Fills the semantics of one dot. It sets a Chinese-language description of its position out of a
 * fixed total of three (index 0 reads as page 1 of 3). It also sets selected on the current page,
 * which together with Role.Tab lets screen readers report the active tab.
 */
private fun describePage(i: Int, state: PagerState, semantics: SemanticsPropertyReceiver) =
    with(semantics) {
        contentDescription = "第${i + 1}页，共3页"
        selected = state.currentPage == i
    }

/**
 * Delegates to scrollToPage, which repeats the locked check even though the dot's clickable is
 * already disabled then.
 */
private fun onDotClick(i: Int, locked: Boolean, scope: CoroutineScope, state: PagerState) =
    scrollToPage(locked, scope, state, i)

/**
 * On the last index this finishes instead of scrolling; otherwise it animates one page forward,
 * for example from 1 to 2. Only list.lastIndex is read from the list.
 */
private fun onNextClick(
    state: PagerState,
    list: List<OnboardingPage>,
    onFinish: () -> Unit,
    locked: Boolean,
    scope: CoroutineScope
) {
    if (state.currentPage == list.lastIndex) onFinish() else {
        scrollToPage(locked, scope, state, state.currentPage + 1)
    }
}

/**
 * Locked back presses do nothing. Back goes from page 2 to 1 and from 1 to 0, and on page 0 it
 * calls onFinish, so back on the first page ends onboarding like skip. Unlike the next button,
 * back is not blocked mid-scroll, so currentPage - 1 is taken from whichever page is nearest
 * during an animation.
 */
private fun onBackClick(
    locked: Boolean,
    state: PagerState,
    onFinish: () -> Unit,
    scope: CoroutineScope
) {
    if (locked) return
    if (state.currentPage > 0) {
        scrollToPage(locked, scope, state, state.currentPage - 1)
    } else {
        onFinish()
    }
}

/**
 * Shared by the dot, next and back paths; it returns without launching when locked. The animation
 * runs in the scope from rememberCoroutineScope, which is cancelled when the screen leaves
 * composition.
 */
private fun scrollToPage(
    locked: Boolean,
    scope: CoroutineScope,
    state: PagerState,
    page: Int
) {
    if (locked) return
    scope.launch { state.animateScrollToPage(page) }
}

/**
 * Draws a 222dp card with a dashed path behind a staircase of route stops, one row per entry in
 * page.route, plus the config's route note pinned to the bottom-right corner. Rows are indented
 * 45dp per step and spaced 13dp apart; drawRouteLines uses fixed coordinates matched to that
 * layout.
 */
@Composable
private fun showRouteIllustration(config: OnboardingConfig, page: OnboardingPage, pageIndex: Int) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 10.dp)
            .height(222.dp)
            .background(colors.cardBackground, RoundedCornerShape(20.dp))
            .padding(16.dp)
    ) {
        // The Canvas is placed before the Column, so the dashed line is drawn behind the circles.
        // It fills the same padded area, so it shares the rows' origin.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRouteLines(colors = colors, canvas = this)
        }
        Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
            // Each route entry becomes a row indented index × 45dp (0, 45, 90). Its helper line
            // comes from config.routeHelpers at the same index, so routeHelpers must be at least
            // as long as page.route, or the lookup throws IndexOutOfBoundsException.
            page.route.forEachIndexed { index, title ->
                Row(
                    modifier = Modifier.padding(start = (index * 45).dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first stop is filled and ringed with the accent colour; later stops are
                    // hollow, with the plain border colour.
                    val containerColor = if (index == 0) {
                        colors.accent
                    } else {
                        colors.background
                    }
                    val borderColor = if (index == 0) {
                        colors.accent
                    } else {
                        colors.border
                    }
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(containerColor, CircleShape)
                            .border(1.dp, borderColor, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Content on the filled first stop uses the button text colour for
                        // contrast; hollow stops use the accent colour.
                        val contentColor = if (index == 0) {
                            colors.buttonText
                        } else {
                            colors.accent
                        }
                        // Stop content depends on position. Index 1 shows the literal "02", index
                        // 2 shows a gift icon, and index 0 (or any index past 2) shows the page's
                        // own icon.
                        if (index == 1) {
                            Text(
                                text = "02",
                                color = contentColor,
                                style = AppTheme.type.body.copy(fontSize = 13.sp)
                            )
                        } else {
                            // The page icon is picked by pageIndex from a fixed three-name list:
                            // page 0 gets calendar, page 1 gets task (the checklist icon) and page
                            // 2 gets share. A pageIndex past 2 would throw, which the three-page
                            // require rules out.
                            val icon = when (index) {
                                2 -> AppIcons.gift
                                else -> iconFor(listOf("calendar", "task", "share")[pageIndex])
                            }
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = contentColor
                            )
                        }
                    }
                    Column {
                        Text(
                            text = title,
                            color = colors.textPrimary,
                            style = AppTheme.type.body.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp
                            )
                        )
                        Text(
                            text = config.routeHelpers[index],
                            color = colors.textSecondary,
                            style = AppTheme.type.caption.copy(fontSize = 9.sp, lineHeight = 16.sp)
                        )
                    }
                }
            }
        }
        // The route note is aligned to the card's bottom-end corner, drawn over the same area as
        // the rows.
        Text(
            config.routeNote,
            color = colors.textSecondary,
            style = AppTheme.type.caption.copy(fontSize = 9.sp),
            modifier = Modifier.align(Alignment.BottomEnd)
        )
    }
}

/**
 * Draws one dashed polyline through the centres of the first three stop circles. A circle is 42dp,
 * so its centre is 21dp in. Each row shifts 45dp right and 55dp down (a 42dp circle plus 13dp
 * spacing), giving (21,21), (66,76) and (111,131). The points are fixed, so the path does not
 * adapt to routes of other lengths or to rows taller than the circle.
 */
private fun drawRouteLines(colors: AppColors, canvas: DrawScope) {
    val lineX1 = canvas.run { 21.dp.toPx() }
    val lineY1 = canvas.run { 21.dp.toPx() }
    val midX = canvas.run { 66.dp.toPx() }
    val midY = canvas.run { 76.dp.toPx() }
    val lineX3 = canvas.run { 111.dp.toPx() }
    val lineY3 = canvas.run { 131.dp.toPx() }
    // The stroke is 1.5dp in the inactive dot colour, dashed as 5dp on and 5dp off, with each dp
    // value converted to pixels through the canvas density.
    canvas.drawPath(
        path = Path().apply {
            moveTo(lineX1, lineY1)
            lineTo(midX, midY)
            lineTo(lineX3, lineY3)
        },
        color = colors.dotInactive,
        style = Stroke(
            width = canvas.run { 1.5.dp.toPx() },
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(
                    canvas.run { 5.dp.toPx() },
                    canvas.run { 5.dp.toPx() }
                )
            )
        )
    )
}

/**
 * Draws one feature card: a rounded icon tile on the left and the title above the note on the
 * right.
 */
@Composable
private fun FeatureRow(colors: AppColors, feature: OnboardingFeature) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBackground, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(colors.chipBackground, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is resolved from the feature's icon name via iconFor, so an unknown name
            // shows the alert icon.
            Icon(
                imageVector = iconFor(feature.icon),
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = colors.accent
            )
        }
        // weight(1f) gives the text the width left after the icon tile, so long titles and notes
        // wrap instead of overflowing.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = feature.title,
                color = colors.textPrimary,
                style = AppTheme.type.body.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp
                )
            )
            Text(
                text = feature.note,
                color = colors.textSecondary,
                style = AppTheme.type.caption.copy(fontSize = 10.sp, lineHeight = 18.sp)
            )
        }
    }
}

/**
 * Maps the icon names used in the config to AppIcons; "task" maps to the checklist icon. Any
 * unrecognised name, including an empty string or a different case, falls back to the alert icon
 * rather than failing.
 */
private fun iconFor(value: String): ImageVector = when (value) {
    "wallet" -> AppIcons.wallet
    "calendar" -> AppIcons.calendar
    "book" -> AppIcons.book
    "gift" -> AppIcons.gift
    "leaf" -> AppIcons.leaf
    "task" -> AppIcons.checklist
    "share" -> AppIcons.share
    else -> AppIcons.alert
}
