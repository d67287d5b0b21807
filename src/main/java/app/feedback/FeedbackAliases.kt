package app.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.model.FeedbackCategory
import app.model.FeedbackMessage
import app.ui.components.ConfiguredText
import app.ui.components.Tone
import app.ui.components.pageWidth

// The feedback screens were written against these names; each stands for the member or component
// that holds the value today.

// ---- state and models
internal val FeedbackNewState.isLoadingCategories: Boolean get() = loadingCategories
internal val FeedbackNewState.isSubmitting: Boolean get() = submitting
internal val FeedbackShot.isUploading: Boolean get() = uploading
internal val FeedbackShot.isFailed: Boolean get() = failed

/** The user's own messages sit on the leading side and read "我"; staff replies show their author label. */
internal val FeedbackMessage.isMine: Boolean get() = !isStaff
internal val FeedbackMessage.senderName: String get() = authorLabel
internal val FeedbackMessage.content: String get() = body

internal fun <T> setTicketPair(state: MutableState<T>, value: T) {
    state.value = value
}
internal fun getStringStateEntry(state: MutableState<String>): String = state.value
internal fun getImageListEntry(state: MutableState<List<String>>): List<String> = state.value
internal fun getBooleanEntry(state: MutableState<Boolean>): Boolean = state.value

// ---- components
internal fun statusTone(status: String): Tone = toStatusTone(status)

internal fun pageWidth(modifier: Modifier): Modifier = modifier.pageWidth()

@Composable
internal fun categoryItemLabel(category: FeedbackCategory) = ConfiguredText(category.name)

@Composable
internal fun LoadingItem() = app.ui.components.PageSkeleton(app.ui.components.AppIcon.Record)

@Composable
internal fun EmptyItem() = app.ui.components.EmptyState(title = "还没有提交过反馈", description = "遇到问题可以说给客服，回复会出现在这里", icon = app.ui.components.AppIcons.headset)

@Composable
internal fun AppNavBar(title: String, subtitle: String, onBack: () -> Unit, testTag: String, actions: @Composable RowScope.() -> Unit) =
    app.ui.components.AppNavBar(title, subtitle = subtitle, onBack = onBack, trailingContent = actions, testTag = testTag)
