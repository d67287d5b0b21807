// Stand-in for the app's backend: tasks with their issues, enrolment, executions with evidence,
// review, rewards and appeals, task files. Not part of the app.
package stub.backend

import org.json.JSONArray
import org.json.JSONObject

private val EXECUTION_FILTERS = listOf("IN_PROGRESS" to "执行中", "SUBMITTED" to "待验收", "RETURNED" to "待补充",
    "APPROVED" to "已通过", "REJECTED" to "未通过", "ABANDONED" to "已放弃")

fun StubBackend.taskRoutes() {
    val tasks = store.seed.getJSONArray("tasks").objects()
    val enrollments = store.enrollments
    val executions = store.executions
    val assets = mutableMapOf<String, Pair<String, String>>() // asset id -> owner, file id

    fun task(id: String) = tasks.firstOrNull { it.getString("id") == id } ?: throw notFound("任务不存在")
    fun issues(t: JSONObject) = t.getJSONArray("issues").objects()
    fun enrollmentOf(call: Call, t: JSONObject) = enrollments.lastOrNull { it.getString("task_id") == t.getString("id") && it.getString("owner") == call.uid }
    fun executionsOf(call: Call) = executions.filter { it.getString("owner") == call.uid }

    /** The task as app.model.TaskItem reads it, for one issue and the caller. */
    fun view(call: Call, t: JSONObject, issueId: String? = null): JSONObject {
        val issue = issues(t).firstOrNull { it.getString("id") == issueId } ?: issues(t).first()
        val enrollment = enrollmentOf(call, t)
        val done = executionsOf(call).filter { it.getString("task_id") == t.getString("id") }
        val taken = executions.count { it.getString("issue_id") == issue.getString("id") && it.getString("status") != "ABANDONED" }
        val state = when {
            done.any { it.getString("status") == "APPROVED" } -> "rewarded"
            enrollment?.getString("status") == "ENROLLMENT_REJECTED" -> "rejected"
            enrollment != null -> "enrolled"
            taken >= issue.getInt("quota") -> "full"
            else -> "available"
        }
        return t.copyOf().apply { remove("issues") }
            .put("issue_id", issue.getString("id")).put("issue_deadline", issue.getString("deadline"))
            .put("enroll_state", state).put("can_enroll", state == "available")
            .put("my_enrollment", enrollment?.let { JSONObject().put("id", it.getString("id")).put("status", it.getString("status")).put("reward_amount", t.getInt("reward_amount")) })
    }

    fun execution(call: Call, id: String) = executions.firstOrNull { it.getString("id") == id && it.getString("owner") == call.uid } ?: throw notFound("执行单不存在")
    fun out(e: JSONObject): JSONObject {
        val status = e.getString("status")
        return e.copyOf().apply { remove("owner") }
            .put("can_submit", status in setOf("IN_PROGRESS", "RETURNED"))
            .put("can_abandon", status in setOf("IN_PROGRESS", "RETURNED"))
            .put("can_appeal", status == "REJECTED" && e.getJSONArray("appeals").length() == 0)
    }

    route("GET", "/app/tasks") {
        val scope = q("scope") ?: q("status")
        val query = q("q")
        val list = tasks.filter { t ->
            (q("task_type") == null || t.getString("task_type") == q("task_type")) &&
                (query == null || t.getString("title").contains(query) || t.optString("description").contains(query))
        }.map { view(this, it) }.filter { v ->
            when (scope) {
                "available" -> v.getString("enroll_state") in setOf("available", "enrolled")
                "claimable" -> v.getString("enroll_state") == "enrolled" && executionsOf(this).none { it.getString("task_id") == v.getString("id") && it.getString("status") != "ABANDONED" }
                "completed" -> v.getString("enroll_state") == "rewarded"
                else -> true
            }
        }.let { l -> if (q("sort") == "reward") l.sortedByDescending { it.getInt("reward_amount") } else l.sortedByDescending { it.optBoolean("pinned") } }
        paged(list, filters = store.seed.getJSONArray("task_types").objects().map { it.getString("key") to it.getString("label") })
    }
    route("GET", "/app/tasks/enrollments") {
        paged(enrollments.filter { it.getString("owner") == uid }.reversed().map { it.copyOf().apply { remove("owner"); remove("answers") } })
    }
    route("GET", "/app/tasks/{id}") { (id) -> view(this, task(id), q("issue_id")) }
    route("GET", "/app/tasks/{id}/issues") { (id) -> issues(task(id)) }
    route("POST", "/app/tasks/{id}/enroll") { (id) ->
        member()
        val t = task(id)
        if (!view(this, t).getBoolean("can_enroll")) throw refused("当前不可报名")
        if (!body.optBoolean("consent")) throw badRequest("请先同意信息使用说明")
        val answers = body.optJSONArray("answers").objects().associate { it.getString("code") to it.opt("value") }
        t.optJSONObject("enrollment")?.optJSONArray("fields").objects().forEach { f ->
            val value = answers[f.getString("code")]
            val empty = value == null || value == JSONObject.NULL || value.toString().isBlank() || (value is JSONArray && value.length() == 0)
            if (f.optBoolean("required", true) && empty) throw badRequest("请填写${f.getString("title")}")
        }
        val enrollment = JSONObject().put("id", store.nextId("en")).put("task_id", id).put("owner", uid)
            .put("title", t.getString("title")).put("version_id", str("version_id")).put("created_at", stamp())
            .put("status", if (t.optString("admission_mode", "DIRECT") == "DIRECT") "ENROLLED" else "PENDING_REVIEW")
            .put("answers", JSONObject(answers))
        enrollments += enrollment
        JSONObject().put("id", enrollment.getString("id")).put("status", enrollment.getString("status"))
    }
    route("POST", "/app/tasks/{id}/assets") { (id) ->
        task(id)
        val asset = store.nextId("as")
        assets[asset] = uid to store.saveFile(str("data"))
        JSONObject().put("id", asset)
    }
    route("POST", "/app/tasks/assets/{id}/read") { (id) ->
        val (owner, file) = assets[id] ?: throw notFound("附件不存在")
        if (owner != uid) throw ApiError(30000, "附件不存在", 404)
        JSONObject().put("data", java.util.Base64.getEncoder().encodeToString(store.files.getValue(file)))
    }
    route("POST", "/app/tasks/enrollments/{id}/private/{segment}") { (id, segment) ->
        // the id is the enrolment's, or an execution's whose task the caller enrolled in
        val enrollment = enrollments.firstOrNull { it.getString("id") == id && it.getString("owner") == uid }
            ?: executions.firstOrNull { it.getString("id") == id && it.getString("owner") == uid }?.let { enrollmentOf(this, task(it.getString("task_id"))) }
            ?: throw notFound("报名记录不存在")
        if (str("reason").isEmpty()) throw badRequest("请说明查看原因")
        JSONObject().put("code", segment).put("value", enrollment.getJSONObject("answers").opt(segment))
    }
    route("POST", "/app/tasks/appeals") {
        val e = execution(this, str("execution_id"))
        if (!out(e).getBoolean("can_appeal")) throw refused("当前状态不可申诉")
        val reason = str("reason").ifEmpty { throw badRequest("请填写申诉理由") }
        val appeal = JSONObject().put("id", store.nextId("ap")).put("status", "PENDING").put("reason", reason).put("created_at", stamp())
        e.getJSONArray("appeals").put(appeal)
        appeal
    }

    route("POST", "/app/task-executions/issues/{id}/claim") { (issueId) ->
        member()
        val t = tasks.firstOrNull { t -> issues(t).any { it.getString("id") == issueId } } ?: throw notFound("任务期次不存在")
        val issue = issues(t).first { it.getString("id") == issueId }
        // one claim per issue: an abandoned one frees the place but may not be claimed again
        if (executionsOf(this).any { it.getString("issue_id") == issueId }) throw refused("已领取过该批次")
        val enrollment = enrollmentOf(this, t)
        if ((t.optJSONObject("enrollment")?.optJSONArray("fields")?.length() ?: 0) > 0 || t.optString("admission_mode") == "REVIEW") {
            if (enrollment?.getString("status") != "ENROLLED") throw refused("请先完成报名")
        }
        if (view(this, t, issueId).getString("enroll_state") == "full") throw refused("名额已满")
        val e = JSONObject().put("id", store.nextId("ex")).put("owner", uid).put("task_id", t.getString("id")).put("issue_id", issueId)
            .put("title", t.getString("title")).put("status", "IN_PROGRESS").put("definition", view(this, t, issueId))
            .put("requirements", t.optJSONArray("requirements") ?: JSONArray()).put("submissions", JSONArray())
            .put("rewards", JSONArray()).put("appeals", JSONArray()).put("receipts", JSONArray())
            .put("review_required", t.optJSONObject("acceptance")?.optString("mode") != "AUTO")
            .put("execution_url", t.opt("execution_url")).put("type_summary", t.opt("type_summary"))
            .put("starts_at", stamp()).put("deadline", issue.getString("deadline"))
            .put("created_at", stamp()).put("updated_at", stamp())
        executions += e
        JSONObject().put("id", e.getString("id"))
    }
    route("GET", "/app/task-executions") {
        val list = executionsOf(this).filter { q("status") == null || it.getString("status") == q("status") }.reversed()
        paged(list.map(::out), filters = EXECUTION_FILTERS)
    }
    route("GET", "/app/task-executions/{id}") { (id) -> out(execution(this, id)) }
    route("POST", "/app/task-executions/{id}/abandon") { (id) ->
        val e = execution(this, id)
        if (!out(e).getBoolean("can_abandon")) throw refused("当前状态不可放弃")
        e.put("status", "ABANDONED").put("updated_at", stamp())
        out(e)
    }
    route("POST", "/app/task-executions/{id}/submit") { (id) ->
        val e = execution(this, id)
        if (!out(e).getBoolean("can_submit")) throw refused("当前状态不可提交")
        val evidence = body.optJSONArray("evidence").objects().associateBy { it.getString("requirement_code") }
        e.getJSONArray("requirements").objects().forEach { r ->
            val given = evidence[r.getString("code")]
            val ok = if (r.getString("kind") == "TEXT") given?.optString("text").orEmpty().isNotBlank()
                else (given?.optJSONArray("image_ids")?.length() ?: 0) in r.optInt("min_count", 1)..r.optInt("max_count", 1)
            if (!ok) throw badRequest("请按要求提交「${r.getString("title")}」")
        }
        val submissions = e.getJSONArray("submissions")
        submissions.put(JSONObject().put("id", store.nextId("sb")).put("version", submissions.length() + 1)
            .put("status", "SUBMITTED").put("evidence", JSONArray(evidence.values)).put("review_overdue", false))
        e.put("status", "SUBMITTED").put("updated_at", stamp())
        if (!e.getBoolean("review_required")) store.review(e, true, null)
        out(e)
    }
}

/** Staff approves (paying the reward) or rejects a submitted task execution. */
internal fun Store.reviewExecution(executionId: String, approve: Boolean, reason: String?) =
    review(executions.first { it.getString("id") == executionId }, approve, reason)

/** Staff approves or rejects a task enrolment waiting for review (REVIEW admission). */
internal fun Store.reviewEnrollment(enrollmentId: String, approve: Boolean) {
    val enrollment = enrollments.first { it.getString("id") == enrollmentId }
    if (enrollment.getString("status") != "PENDING_REVIEW") throw refused("当前状态不可审核")
    enrollment.put("status", if (approve) "ENROLLED" else "ENROLLMENT_REJECTED")
    notify(enrollment.getString("owner"), if (approve) "报名已通过" else "报名未通过", "「${enrollment.getString("title")}」")
}

/** Approves or rejects a submitted execution; approval pays the task's reward into the wallet. */
private fun Store.review(e: JSONObject, approve: Boolean, reason: String?) {
    if (e.getString("status") != "SUBMITTED") throw refused("当前状态不可验收")
    val submission = e.getJSONArray("submissions").objects().last()
    e.put("updated_at", stamp())
    if (approve) {
        val amount = e.getJSONObject("definition").getInt("reward_amount")
        val tx = move(e.getString("owner"), amount, "TASK_REWARD", e.getString("title"))
        e.put("status", "APPROVED").getJSONArray("rewards").put(JSONObject().put("status", "PAID")
            .put("amount", amount).put("paid_amount", amount).put("transaction_id", tx.getString("id")))
        submission.put("status", "APPROVED")
        notify(e.getString("owner"), "任务验收通过", "「${e.getString("title")}」奖励 $amount 已到账")
    } else {
        e.put("status", "REJECTED").put("reason", reason ?: "凭证不符合要求")
        submission.put("status", "REJECTED").put("review_reason", reason ?: "凭证不符合要求")
        notify(e.getString("owner"), "任务验收未通过", "「${e.getString("title")}」${reason ?: "凭证不符合要求"}")
    }
}
