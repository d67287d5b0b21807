package app.invite2

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import android.os.SystemClock
import app.api.ApiClient
import app.api.ApiException
import app.config.AppConfig
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RealtimeSocket(private val api: ApiClient, private val session: Session) {
    private val client = OkHttpClient()
    /**
     * All state below is read and written from coroutines on this main-thread scope, including
     * work handed over from OkHttp listener callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * With no collector, emit returns without keeping the message; with slow collectors, emit
     * suspends once 32 messages are waiting.
     */
    private val messages = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    /**
     * Starts from the error kept in the session, so a stored error keeps the loop idle from the
     * first connect.
     */
    private val errorState = MutableStateFlow<String?>(session.errorMessage)
    private var connectJob: Job? = null
    private var socket: WebSocket? = null
    var refreshMs = 500L
        private set

    private var ready = false
    private var lastActivity = 0L
    private val pendingIds = mutableSetOf<String>()
    val messageFlow = messages.asSharedFlow()

    val errorStateFlow = errorState.asStateFlow()

    fun clearSession() {
        session.errorMessage = null
        errorState.value = null
    }

    /**
     * Stores the error in the session and calls persist before publishing it; the loop waits while
     * session.errorMessage is set, and closeSocket has already cancelled the loop, so connect must
     * be called again after clearSession.
     */
    fun disconnectWithError(message: String) {
        closeSocket()
        session.errorMessage = message
        session.persist()
        errorState.value = message
    }

    fun connect() {
        // Only one reconnect loop runs at a time, so calling this again while the loop is alive
        // does nothing; after closeSocket or disconnectWithError cancels the job, a new call
        // starts a fresh loop.
        if (connectJob?.isActive == true) return
        connectJob = scope.launch {
            var reconnectAttempt = 0
            while (isActive) {
                val currentSessionKey = session.sessionKey
                // Polls once a second until the error is cleared and a session key exists, without
                // asking for a ticket.
                if (session.errorMessage != null || currentSessionKey.isNullOrBlank()) {
                    delay(1000)
                    continue
                }
                try {
                    val ticket = api.post("/app/realtime/ticket") as? JSONObject
                        ?: error("实时票据响应异常")
                    // The ticket response is read again on each attempt, so refreshMs and the
                    // timing values follow whatever the server last sent.
                    refreshMs = ticket.getLong("refresh_ms")
                    val heartbeatSeconds = ticket.getLong("heartbeat_seconds")
                    val reconnectMaxSeconds = ticket.getLong("reconnect_max_seconds")
                    val url = (AppConfig.instance.baseUrl + "/app/realtime/ws").replace("http", "ws")
                    // Set before connecting so the timeout also covers the handshake and the wait
                    // for the first message.
                    lastActivity = SystemClock.elapsedRealtime()
                    val timeoutMs = ticket.getLong("timeout_seconds") * 1_000L
                    val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // The ticket is the first frame sent on each new connection.
                            webSocket.send(ticket.getString("ticket"))
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                            // Listener callbacks run on OkHttp threads; work moves to the main
                            // scope before touching state.
                            scope.launch {
                                // 只处理当前会话、当前连接的消息
                                if (session.sessionKey != currentSessionKey || socket !== webSocket) return@launch
                                lastActivity = SystemClock.elapsedRealtime()
                                when (message.optString("type")) {
                                    "ready" -> {
                                        // Heartbeats are sent only after ready, and ready is reset
                                        // for each new socket.
                                        ready = true
                                        // A synthetic sync message tells collectors to refresh
                                        // after every (re)connect.
                                        messages.emit(JSONObject().put("type", "sync"))
                                        return@launch
                                    }
                                    "heartbeat.ack" -> return@launch
                                    "session.revoked", "account.disabled" -> {
                                        val payload = message.optJSONObject("payload")
                                        // optString gives an empty string for a missing key, so
                                        // the fallback text applies only when payload itself is
                                        // absent.
                                        val errorMessage = payload?.optString("message") ?: "登录已被其他会话顶替"
                                        disconnectWithError(errorMessage)
                                        return@launch
                                    }
                                }
                                // 按 id 去重，最多记住 1000 个 id
                                val id = message.optString("id")
                                // Messages without an id are always emitted; add returns false for
                                // an id already seen, so repeats are dropped.
                                if (id.isNullOrBlank() || pendingIds.add(id)) {
                                    // The set keeps insertion order, so first() is the oldest id
                                    // and the set stays at 1000 entries.
                                    if (pendingIds.size > 1000) pendingIds.remove(pendingIds.first())
                                    messages.emit(message)
                                }
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // Cleared only if this is still the current socket, so a late callback
                            // from an old connection leaves a newer one alone; the inner loop sees
                            // the change within a second and leaves.
                            scope.launch { if (socket === webSocket) socket = null }
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            scope.launch { if (socket === webSocket) socket = null }
                        }
                    })
                    socket = ws
                    ready = false
                    var nextHeartbeatAt = 0L
                    // 前台始终保持 WS 在线，直到超时、连接关闭或 sessionKey 变化。
                    while (isActive && socket === ws && session.sessionKey == currentSessionKey) {
                        val now = SystemClock.elapsedRealtime()
                        // Example: timeout_seconds 30 gives 30000 ms without any accepted message
                        // before the connection is dropped.
                        if (now - lastActivity > timeoutMs) {
                            // 超时未收到任何消息，直接取消连接
                            ws.cancel()
                            socket = null
                            break
                        }
                        // nextHeartbeatAt starts at 0, so the first heartbeat goes right after
                        // ready, then one per heartbeat_seconds, e.g. every 20000 ms for 20.
                        if (ready && now - nextHeartbeatAt >= heartbeatSeconds * 1_000L) {
                            // A heartbeat on a ready connection resets the backoff.
                            reconnectAttempt = 0
                            ws.send(
                                JSONObject()
                                    .put("type", "heartbeat")
                                    .put("foreground", true)
                                    .toString(),
                            )
                            nextHeartbeatAt = now
                        }
                        delay(1000)
                    }
                    // Always closed with the normal code, even after a cancel or failure, before
                    // deciding how to reconnect.
                    ws.close(1000, "会话变化")
                    // A changed session key reconnects at once, without backoff.
                    if (session.sessionKey != currentSessionKey) {
                        reconnectAttempt = 0
                        continue
                    }
                    // Delay doubles per failed attempt, capped by the exponent limit and
                    // reconnect_max_seconds: attempts 0, 1, 2 wait 1, 2, 4 s; with a 30 s maximum,
                    // attempt 5 waits 30 s instead of 32.
                    val delaySeconds = minOf(1L shl minOf(reconnectAttempt, 10), reconnectMaxSeconds)
                    reconnectAttempt += 1
                    delay(delaySeconds * 1_000L)
                } catch (exception: CancellationException) {
                    // Rethrown so cancelling the job ends the loop instead of retrying.
                    throw exception
                } catch (exception: ApiException) {
                    // Only API error code 20010 ends the session; other API errors just retry.
                    if (exception.code == 20010) {
                        disconnectWithError(exception.message.orEmpty())
                    }
                    delay(5000)
                } catch (exception: Exception) {
                    // Any other failure, such as a malformed ticket, retries after 5 s without
                    // touching the backoff count.
                    delay(5000)
                }
            }
        }
    }

    fun closeSocket() {
        // Tells the server the app left the foreground before closing; with no socket, nothing is
        // sent.
        socket?.send(JSONObject().put("type", "heartbeat").put("foreground", false).toString())
        socket?.close(1000, "进入后台")
        socket = null
        connectJob?.cancel()
        connectJob = null
    }

    // The channel under the names its users call it by: started and stopped with the visible
    // activity, collected for refreshes, and told when a logout or account deletion settles.
    fun updates() = messageFlow
    /**
     * Both delays return the same refreshMs, which stays 500 until a ticket sets it.
     */
    fun refreshDelayMillis() = refreshMs
    fun noticeDelayMillis() = refreshMs
    fun start() = connect()
    fun stop() = closeSocket()
    /**
     * All four of these clear only the error state; none closes the socket or stops the loop.
     */
    fun finish() = clearSession()
    fun reset() = clearSession()
    fun cancel() = clearSession()
    fun rollback() = clearSession()
}
