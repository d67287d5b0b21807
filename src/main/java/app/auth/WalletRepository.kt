/*
 * Fetches the wallet summary and transactions, and keeps the latest summary in a StateFlow tagged
 * with the session user id and revision it was fetched under. refresh reads both tags before the
 * request and publishes only if they are unchanged afterwards. observe captures the tags when
 * called and forwards a snapshot only if the snapshot and the live session both still match them.
 * After a session change, existing observers stop receiving summaries, so observe must be called
 * again under the new session.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.invite2.AdSession
import app.model.Page
import app.model.WalletSummary
import app.model.WalletTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class WalletRepository(
    private val api: ApiClient,
    private val session: AdSession,
) {
    /**
     * Stays null until the first published refresh; StateFlow also skips a Snapshot equal to the
     * current one.
     */
    private val snapshots = MutableStateFlow<Snapshot?>(null)

    data class Snapshot(
        val userId: String?,
        val revision: Long,
        val summary: WalletSummary,
    )

    /**
     * Tags are read once here, not per emission. Example: observing at revision 3, a later
     * snapshot at revision 4 is dropped. The collector lives until scope is cancelled.
     */
    fun observe(scope: CoroutineScope, onSummary: (WalletSummary) -> Unit) {
        val ownerId = session.userId()
        val sessionRevision = session.revision()
        scope.launch {
            snapshots.filterNotNull().collect { snapshot ->
                // Only deliver snapshots taken for the session that is still current.
                if (
                    snapshot.userId == ownerId &&
                    snapshot.revision == sessionRevision &&
                    session.userId() == ownerId &&
                    session.revision() == sessionRevision
                ) {
                    onSummary(snapshot.summary)
                }
            }
        }
    }

    suspend fun refresh(): Result<WalletSummary> = callSafely {
        val fetchUserId = session.userId()
        val fetchRevision = session.revision()
        val wallet = WalletSummary.fromJson(api.getJsonObject("/app/wallet"))
        // Publish only if the session did not change while the request was running.
        if (fetchUserId == session.userId() && fetchRevision == session.revision()) {
            snapshots.value = Snapshot(fetchUserId, fetchRevision, wallet)
        }
        wallet
    }

    suspend fun getWalletTransaction(transactionId: String) = callSafely {
        // requireNotNull turns a null response into an IllegalArgumentException inside callSafely.
        WalletTransaction.fromJson(requireNotNull(api.getJsonObject("/app/wallet/transactions/$transactionId")))
    }

    /**
     * Pages start at 1 by default with 20 items each; null type or reason are passed into the
     * query map as they are.
     */
    suspend fun listWalletTransactions(
        page: Int = 1,
        pageSize: Int = 20,
        type: String? = null,
        reason: String? = null,
    ) = callSafely {
        Page.parse(
            api.getJsonObjectWithQuery(
                "/app/wallet/transactions",
                mapOf(
                    "page" to page.toString(),
                    "page_size" to pageSize.toString(),
                    "type" to type,
                    "reason" to reason,
                ),
            ),
        ) { json ->
            WalletTransaction.fromJson(json)
        }
    }

    /**
     * All five members below are pure aliases with no extra logic.
     */
    suspend fun fetchSnapshot() = refresh()
    suspend fun loadSnapshot() = refresh()
    fun observeSnapshots(scope: CoroutineScope, onSummary: (WalletSummary) -> Unit) = observe(scope, onSummary)
    fun watchSnapshot(scope: CoroutineScope, onSummary: (WalletSummary) -> Unit) = observe(scope, onSummary)
    suspend fun fetchTransaction(transactionId: String) = getWalletTransaction(transactionId)
}
