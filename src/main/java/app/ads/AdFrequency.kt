package app.ads

import app.invite2.AdSession
import app.util.DateFormatter

/** Times this slot was shown today on this device. */
fun AdSession.todayCount(slotId: String): Int = countSlotShownToday(slotId, DateFormatter.format(System.currentTimeMillis()))
