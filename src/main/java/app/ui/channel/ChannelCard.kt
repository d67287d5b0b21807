/*
 * Wraps the channel summary in a themed AppCard as one lazy list item. It passes its six
 * constructor values unchanged to ChannelCardContent, which draws the rows inside the card's
 * column.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.model.ChannelProfile
import app.theme.AppTheme
import app.ui.components.AppCard

/**
 * pointsOpen is shared state. The content's points button sets it to true, and nothing in the card
 * sets it back, so its owner decides when to reset it.
 */
class ChannelCard(
    private val showInvite: Boolean,
    private val onInvite: () -> Unit,
    private val inviteEnabled: Boolean,
    private val profile: ChannelProfile,
    private val allChannels: Boolean,
    private val pointsOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.renderCard() {
        AppCard(
            modifier = Modifier
                .padding(bottom = AppTheme.dimens.spacing32Alt),
            padding = PaddingValues(AppTheme.dimens.spacing16),
            testTag = "channel-screen.channel-screen.card",
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing8),
        ) {
            // A new ChannelCardContent is built on each recomposition. It holds only read-only
            // fields, so rebuilding it keeps no state.
            ChannelCardContent(showInvite, onInvite, inviteEnabled, profile, allChannels, pointsOpen).apply { renderContent() }
        }
    }

}
