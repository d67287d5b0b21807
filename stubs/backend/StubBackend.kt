// Stand-in for the app's backend (the real HTTP server can't be had). It answers every /app/... path
// the app calls, from in-memory state seeded by seed.json beside this file, plus the realtime
// WebSocket at /app/realtime/ws. HTTP and the WebSocket upgrade are handed to OkHttp's MockWebServer;
// only the endpoint logic lives here. Not part of the app.
package stub.backend

import java.io.File
import java.net.InetAddress
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: the envelope's code and message, sent with the HTTP status. */
class ApiError(val code: Int, override val message: String, val status: Int = 409) : Exception(message)

fun badRequest(message: String) = ApiError(10002, message, 400)
fun notFound(message: String = "内容不存在") = ApiError(30000, message, 404)
fun refused(message: String) = ApiError(40000, message, 409)

/** One request as the handlers see it. */
class Call(
    val method: String,
    val url: HttpUrl,
    val body: JSONObject,
    val headers: (String) -> String?,
    val store: Store,
) {
    var user: JSONObject? = null
    val uid: String get() = me.getString("id")
    val me: JSONObject get() = user ?: throw ApiError(10001, "请先登录", 401)

    fun q(name: String): String? = url.queryParameter(name)?.takeIf { it.isNotBlank() }
    val page: Int get() = q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    fun pageSize(default: Int = 20): Int = (q("page_size") ?: q("count"))?.toIntOrNull()?.coerceIn(1, 100) ?: default
    fun str(name: String): String = body.optString(name).trim()

    /** Members only: guests get 20011 (the app shows its bind/login prompt on it). */
    fun member(): JSONObject = me.also { if (it.optBoolean("is_guest")) throw ApiError(20011, "请先微信登录", 403) }

    /** One page in the shape app.model.Page reads. */
    fun paged(all: List<JSONObject>, size: Int = pageSize(), filters: List<Pair<String, String>> = emptyList()): JSONObject {
        val from = ((page - 1) * size).coerceAtMost(all.size)
        return JSONObject()
            .put("items", JSONArray(all.subList(from, (from + size).coerceAtMost(all.size))))
            .put("total", all.size).put("page", page).put("page_size", size)
            .put("total_pages", maxOf(1, (all.size + size - 1) / size))
            .put("filters", JSONArray(filters.map { JSONObject().put("key", it.first).put("label", it.second) }))
    }
}

private class Route(val method: String, pattern: String, val open: Boolean, val handler: Call.(List<String>) -> Any?) {
    val regex = Regex("^" + pattern.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)") + "$")
}

class StubBackend(seed: JSONObject = loadSeed()) {
    val store = Store(seed)
    private val routes = mutableListOf<Route>()
    private val server = MockWebServer()

    /** Registers a handler; `open` paths need no session. A handler returns the envelope's data. */
    fun route(method: String, pattern: String, open: Boolean = false, handler: Call.(List<String>) -> Any?) {
        routes += Route(method, pattern, open, handler)
    }

    init {
        accountRoutes()
        contentRoutes()
        taskRoutes()
        shopRoutes()
        socialRoutes()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                server.takeRequest(0, TimeUnit.MILLISECONDS) // the server records each request: drop them, they are answered here
                return handle(request)
            }
        }
    }

    fun listen(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    /** Requests received so far (the test driver waits for them to stop before it taps). */
    val requestCount: Int get() = server.requestCount

    // The service side, which staff work in the real backend: tests and testers drive it here.

    /** Approves (paying the task's reward) or rejects a SUBMITTED task execution. */
    fun review(executionId: String, approve: Boolean, reason: String? = null) =
        synchronized(store) { store.reviewExecution(executionId, approve, reason) }

    /** Approves or rejects a task enrolment waiting for review (REVIEW admission). */
    fun reviewEnrollment(enrollmentId: String, approve: Boolean) = synchronized(store) { store.reviewEnrollment(enrollmentId, approve) }

    /** Ships a PENDING shop order; the user can then confirm receipt. */
    fun ship(orderNo: String, logisticsNo: String = "SF000000") = synchronized(store) { store.ship(orderNo, logisticsNo) }

    /** A staff reply to a feedback ticket (pushes feedback.reply). */
    fun replyFeedback(ticketId: String, body: String) = synchronized(store) { store.replyFeedback(ticketId, body) }

    /** Ends every session of a user (pushes session.revoked). */
    fun revokeSessions(userId: String) = synchronized(store) {
        store.push(userId, "session.revoked", JSONObject().put("message", "登录已在其他设备失效"))
        store.revokeTokens(userId)
    }

    /** Bans a user: requests answer 20010 and the socket gets account.disabled. */
    fun ban(userId: String) = synchronized(store) {
        store.user(userId).put("status", "BANNED")
        store.push(userId, "account.disabled", JSONObject().put("message", "账号已被封禁"))
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (path.startsWith("/files/")) {
            val bytes = synchronized(store) { store.files[path.removePrefix("/files/")] }
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().setBody(Buffer().write(bytes)).setHeader("Content-Type", "application/octet-stream")
        }
        if (path == "/app/realtime/ws") return MockResponse().withWebSocketUpgrade(RealtimeListener())
        val text = request.body.readUtf8()
        val (status, envelope) = try {
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val call = Call(request.method ?: "GET", url, body, { request.getHeader(it) }, store)
            val data = synchronized(store) { dispatch(call, path) }
            200 to JSONObject().put("code", 0).put("message", "ok").put("data", wrap(data))
        } catch (e: ApiError) {
            e.status to JSONObject().put("code", e.code).put("message", e.message).put("data", JSONObject.NULL)
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("code", 10002).put("message", "请求格式错误").put("data", JSONObject.NULL)
        } catch (e: RuntimeException) {
            log("${request.method} ${request.path} failed: ${e.stackTraceToString()}")
            500 to JSONObject().put("code", 50000).put("message", "服务器内部错误").put("data", JSONObject.NULL)
        }
        log("${request.method} ${request.path} -> ${envelope.getInt("code")}")
        return MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(envelope.toString())
    }

    private fun dispatch(call: Call, path: String): Any? {
        val candidates = routes.filter { it.regex.matches(path) }
        if (candidates.isEmpty()) throw notFound("接口不存在")
        val route = candidates.firstOrNull { it.method == call.method } ?: throw ApiError(10002, "请求方法不支持", 405)
        val token = call.headers("Authorization")?.removePrefix("Bearer")?.trim()
        call.user = token?.let { store.userForToken(it) }
        call.user?.let { if (it.optString("status") == "BANNED") throw ApiError(20010, "账号已被封禁", 403) }
        if (!route.open) call.me
        return route.handler(call, route.regex.find(path)!!.groupValues.drop(1))
    }

    private fun wrap(data: Any?): Any = when (data) {
        null, Unit -> JSONObject.NULL
        is List<*> -> JSONArray(data)
        else -> data
    }

    /** Server side of /app/realtime/ws: the first text is the ticket, then heartbeats. */
    private inner class RealtimeListener : WebSocketListener() {
        private var userId: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(store) {
                if (userId == null) {
                    userId = store.tickets.remove(text)
                    if (userId == null) webSocket.close(4001, "票据无效") else {
                        store.sockets.getOrPut(userId!!) { mutableListOf() } += webSocket
                        webSocket.send(JSONObject().put("type", "ready").toString())
                    }
                    return
                }
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (msg.optString("type") == "heartbeat") webSocket.send(JSONObject().put("type", "heartbeat.ack").toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            synchronized(store) { userId?.let { store.sockets[it]?.remove(webSocket) } }
        }
    }

    companion object {
        private var running: StubBackend? = null

        /** Starts one stand-in in this process (port 0 = a free port) and returns its base URL. */
        fun start(port: Int = 0): String {
            stop()
            val backend = StubBackend()
            running = backend
            return backend.listen(port)
        }

        /** The stand-in that start() runs, for tests that drive its service side. */
        val current: StubBackend get() = running ?: error("stand-in not started")

        fun stop() {
            running?.shutdown()
            running = null
        }

        fun loadSeed(): JSONObject {
            val file = listOf(System.getProperty("stub.seed"), "stubs/backend/seed.json", "../stubs/backend/seed.json")
                .filterNotNull().map(::File).firstOrNull { it.isFile } ?: error("seed.json not found")
            return JSONObject(file.readText())
        }
    }
}

val CHINA: ZoneOffset = ZoneOffset.ofHours(8)
fun now(): OffsetDateTime = OffsetDateTime.now(CHINA).truncatedTo(ChronoUnit.SECONDS)
fun stamp(time: OffsetDateTime = now()): String = time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
fun log(line: String) = println("[stub-backend] $line")

fun JSONObject.copyOf(): JSONObject = JSONObject(toString())
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** Runs the stand-in on 127.0.0.1; the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val url = StubBackend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    log("listening on $url")
    Thread.currentThread().join()
}
