/*
 * Holds the channel page's whole state as one immutable value: load flags, the profile, member,
 * leader and commission lists, paging and filter inputs, and the open editor with its save status.
 */
package app.ui.channel

import app.model.ChannelCommission
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelProfile

/**
 * The defaults give a first-load state, with loading true, every list empty, page 0 and no editor
 * open.
 */
data class ChannelState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val profile: ChannelProfile? = null,
    val members: List<UserCard> = emptyList(),
    val leaders: List<Leader> = emptyList(),
    val commissions: List<Post> = emptyList(),
    val leaderId: String? = null,
    val keyword: String = "",
    val showCommissions: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
    val moreError: String? = null,
    val editor: ChannelEditor? = null,
    val saving: Boolean = false,
    val editError: String? = null,
) {
    /**
     * Reports only the loading flag and ignores busy and refreshing.
     */
    fun isLoading(): Boolean = loading
}

/** The channel page's state under the name its view model and screen use. */
typealias ChannelListState = ChannelState
typealias UserCard = ChannelMember
typealias Leader = ChannelLeader
typealias Post = ChannelCommission

