/*
 * Keeps one message slot and a counter. show() overwrites the message and increments the counter,
 * and the host's delayed clear compares counters so an older timer cannot clear a newer message.
 */
package app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 非阻塞提示状态：单槽位，新消息覆盖旧消息，由 [AppMessageHost] 以 2 秒自动清除。
 */
class AppMessageState {
    internal var message by mutableStateOf<String?>(null)
    internal var serial by mutableIntStateOf(0)

    /** 显示提示消息。再次调用会重置计时并覆盖上一条。 */
    fun show(message: String) {
        this.message = message
        this.serial++
    }

    /** 仅当没有被更新的消息覆盖时才清除（防快速触发时提前清空）。 */
    internal fun clearIfCurrent(expectedSerial: Int) {
        // A mismatch means show() ran after that timer began.
        if (serial == expectedSerial) {
            message = null
        }
    }
}
