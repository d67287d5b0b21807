/*
 * Holds the family screen's whole UI state as one immutable data class, grouped into loading and
 * paging, dialog and page flags, typed inputs and errors. Some concepts appear twice under
 * different field names. amountError bridges them: it copies hasExtractRequest into pendingExtract
 * and inputText into extractAmount, then runs checkExtractAmount on that copy.
 */
package app.ui.family

import app.config.AppConfig
import app.model.CoinWalletState
import app.model.FamilyMe
import app.ui.components.formatInt

/**
 * Defaults give the initial state: still loading, no data, and both lists starting at page 1.
 */
data class FamilyState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val me: FamilyMe? = null,
    val members: List<FamilySummaryRow> = emptyList(),
    val membersTotal: Int = 0,
    val membersMore: Boolean = false,
    val funds: List<FamilyFundRow> = emptyList(),
    val fundsTotal: Int = 0,
    val fundsMore: Boolean = false,
    val membersPage: Int = 1,
    val fundsPage: Int = 1,
    val membersLoadingMore: Boolean = false,
    val fundsLoadingMore: Boolean = false,
    val membersError: String? = null,
    val fundsError: String? = null,
    val blocked: Boolean = false,
    val error: String? = null,

    val busy: Boolean = false,
    val message: String? = null,

    val createPage: Boolean = false,
    val createName: String = "",

    val joinPage: Boolean = false,
    val joinNo: String = "",
    val joinReason: String? = null,
    val joinPreview: CoinWalletState? = null,

    val inviteSheet: Boolean = false,

    val extractPage: Boolean = false,
    val extractAmount: String = "",

    val dissolveConfirm: Boolean = false,
    val leaveConfirm: Boolean = false,
    val pendingExtract: Boolean = false,
    val pendingDissolve: Boolean = false,
    val extractError: String? = null,

    // The names FamilyViewModel writes these fields by.
    val noFamily: Boolean = false,
    val hint: String? = null,
    val showCreate: Boolean = false,
    val showJoin: Boolean = false,
    val joinError: String? = null,
    val joinPeek: app.model.FamilyPeek? = null,
    val showDetails: Boolean = false,
    val membersHasNext: Boolean = false,
    val fundsHasNext: Boolean = false,
    val hasExtractRequest: Boolean = false,
    val hasDissolveRequest: Boolean = false,
    val inputText: String = "",
    val showExtract: Boolean = false,
    val showDissolveConfirm: Boolean = false,
    val showLeaveConfirm: Boolean = false,
) {
    /** The extract amount check, run on the fields FamilyViewModel writes. */
    val amountError: String?
        get() = copy(pendingExtract = hasExtractRequest, extractAmount = inputText).checkExtractAmount

    // Falls back to empty when me, its family or the number is null.
    val meName: String get() = me?.family?.familyNo.orEmpty()

    // Validation message for the typed extract amount, or null when it is acceptable
    val checkExtractAmount: String?
        get() {
            // No validation message is shown while an extract request is pending.
            if (pendingExtract) return null
            // A missing balance counts as 0, so every positive amount then exceeds it.
            val have = me?.balance ?: 0
            val s = extractAmount.trim()
            // Null for text that is not numeric or is outside the Int range.
            val amount = s.toIntOrNull()
            // Empty input shows the allowed range instead of an error.
            if (s.isEmpty()) return "单次可提取 1 – ${have.formatInt()} ${AppConfig.brandName}"
            // The digit check rejects "+5" and "-3", which toIntOrNull would accept. "0" passes
            // the digit check but fails amount <= 0. "007" passes as 7.
            if (s.any { c -> c !in '0'..'9' } || amount == null || amount <= 0) {
                return "请输入大于 0 的整数${AppConfig.brandName}"
            }
            // With balance 500, "600" gets the maximum message and "500" gets null.
            return if (amount > have) "最多可提取 ${have.formatInt()} ${AppConfig.brandName}" else null
        }
}
