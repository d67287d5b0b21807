/*
 * Immutable state for an invite detail view: the invite, its invitee rows, page position, and
 * separate loading and error fields for the first load and for loading more.
 */
package app.invite

import app.model.InviteeDetail
import app.model.InviteMe

data class InviteDetailState(
	val loading: Boolean = true,
	val refreshing: Boolean = false,
	val invite: InviteMe? = null,
	val invitees: List<InviteeRaw> = emptyList(),
	val page: Int = 1,
	val hasMore: Boolean = false,
	val loadingMore: Boolean = false,
	val error: String? = null,
	val moreError: String? = null,
)

/** An invitee row of the records list. */
typealias InviteeRaw = InviteeDetail

