package app.quavifen

/** 一次盲盒解锁的结果；credited 表示本次刚入账、开盒动画尚未播放。 */
data class RewardLedgerEntry(
    val status: String,
    val amount: Int = 0,
    val transactionId: String? = null,
    val credited: Boolean = false,
    val message: String,
    val ledgerId: String? = null,
)
