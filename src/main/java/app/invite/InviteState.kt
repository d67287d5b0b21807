/*
 * Immutable invite screen snapshot: loading, identity and blocking flags, the loaded invite, plus
 * error and message texts.
 */
package app.invite

import app.model.InviteMe

data class InviteState(
	val loading: Boolean = true,
	val invite: InviteMe? = null,
	val identified: Boolean = false,
	val applying: Boolean = false,
	val identityRequired: Boolean = false,
	val blocked: Boolean = false,
	val error: String? = null,
	val message: String? = null,
)
