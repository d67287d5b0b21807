/*
 * Gives classes of this package extra names through type aliases, so code written against either
 * name compiles against the same class. RewardStatusLabels forwards to the package-level
 * localizeStatus.
 */
package app.model

// Names the code uses for classes of this package that stand under another name (one class each).
typealias JsonFields = JsonHelper
/**
 * JsonFields, JsonUtils and the JsonHelper object are one object, so their readers behave
 * identically.
 */
typealias JsonUtils = JsonHelper
typealias RewardItem = AdRewardStatus
typealias MessageItem = ContentMessage
typealias FeedbackReply = FeedbackReplyRef
typealias AttachmentItem = FeedbackMessage
typealias RequirementItem = TaskRequirement
typealias TaskProgressRequirement = TaskRequirement
typealias FormField = TaskEnrollmentField
typealias ArticleSummary = ReadingEntry
typealias CategoryItem = ReadingCategory
typealias TemplateNode = UiNode
typealias TreeNode = UiNode
typealias NodeSettings = JsonWrapper
typealias Address = ShopAddress
typealias Product = ShopProduct
typealias Invitee = InviteeDetail
typealias Leader = ChannelLeader
typealias QuaviFenInfo = QuaviFenState
/**
 * NoteData, WealthSnap and CoinWalletState are all WalletSummary, so values pass between them
 * without conversion.
 */
typealias NoteData = WalletSummary
typealias WealthSnap = WalletSummary
typealias CoinWalletState = WalletSummary
/**
 * StylePage, PageType and ModuleKind all name PageKind.
 */
typealias StylePage = PageKind
typealias PageType = PageKind
typealias ModuleKind = PageKind
typealias AdSlotType = AdType
typealias Platform = PlatformInfo
typealias Support = PlatformInfo
typealias InviteCode = InviteMe

object RewardStatusLabels {
    /**
     * pending defaults to false when a caller leaves it out.
     */
    fun localizeStatus(status: String, pending: Boolean = false): String = app.model.localizeStatus(status, pending)
}
