package app.article

import app.model.AdState
import app.model.ReadReward
import app.model.ReadingDetail
import app.model.ReadingEntry

/**
 * State of one article page. readReward is the server's read reward of the loaded article;
 * rewardVerifying is true while its claim runs, likePending while a like or unlike runs.
 */
internal data class ArticleUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val notFound: Boolean = false,
    val content: ReadingDetail? = null,
    val readReward: ReadReward = ReadReward.EMPTY,
    val rewardVerifying: Boolean = false,
    val likePending: Boolean = false,
    val nextEntry: ReadingEntry? = null,
    val related: List<ReadingEntry> = emptyList(),
    val showRelated: Boolean = false,
    val adState: AdState = AdState.AdIdle,
    val message: String? = null,
)
