/*
 * Wraps the app's task endpoints on the injected ApiClient, turning JSON responses into TaskItem,
 * EnrollmentDetail, Page and evidence objects and each call's outcome into a Result through
 * callSafely. Callers list and fetch tasks, enroll, claim an issue to get an execution id, upload
 * images against it, then submit evidence or abandon or appeal. Screenshot upload reads the
 * execution first to learn its task id. The class keeps no state of its own.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.model.EnrollmentDetail
import app.model.Page
import app.model.TaskEvidenceImage
import app.model.TaskEvidenceValue
import app.model.TaskItem
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class TaskApi(private val api: ApiClient) {

    suspend fun listTasks(
        scope: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        q: String? = null,
        taskType: String? = null,
        sort: String = "default"
    ): Result<Page<TaskItem>> = callSafely {
        // Optional filters go into the query map even when null; what the client does with those
        // nulls is decided there.
        val response = api.getJsonObject(
            "/app/tasks",
            mapOf(
                "scope" to scope,
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "q" to q,
                "task_type" to taskType,
                "sort" to sort
            )
        )
        Page.fromJson(response, ::parseTask)
    }

    suspend fun listIssues(taskId: String): Result<List<JSONObject>> = callSafely {
        api.getArray("/app/tasks/$taskId/issues")
    }

    suspend fun fetchTask(taskId: String, issueId: String): Result<TaskItem> = callSafely {
        val response = api.getJsonObject("/app/tasks/$taskId", mapOf("issue_id" to issueId))
        // A null response is parsed as an empty object rather than failing here.
        parseTask(response ?: JSONObject())
    }

    /**
     * Consent is always sent as true, and the response body is discarded.
     */
    suspend fun enrollTask(taskId: String, versionId: String, answers: org.json.JSONArray) = callSafely {
        api.postForJsonObject(
            "/app/tasks/$taskId/enroll",
            JSONObject()
                .put("answers", answers)
                .put("version_id", versionId)
                .put("consent", true)
        )
        Unit
    }

    suspend fun uploadScreenshot(
        executionId: String,
        fieldCode: String,
        bytes: ByteArray
    ): Result<TaskEvidenceImage> = callSafely {
        // The asset endpoint is keyed by task, so the execution is fetched first only to read its
        // task_id; a missing task_id throws from getString.
        val execution = api.getJsonObject("/app/task-executions/$executionId")
            ?: throw IllegalStateException("执行单不存在")
        val taskId = execution.getString("task_id")
        val body = JSONObject()
            .put("execution_id", executionId)
            .put("field_code", fieldCode)
            .put("data", Base64.getEncoder().encodeToString(bytes))
        val result = api.postForJsonObject("/app/tasks/$taskId/assets", body)
            ?: throw IllegalStateException("截图上传结果异常")
        // The reference is the returned id with a private: prefix, so an id of a1 gives
        // private:a1.
        TaskEvidenceImage(
            imageId = result.getString("id"),
            reference = "private:${result.getString("id")}"
        )
    }

    suspend fun listEnrollments(page: Int): Result<Page<JSONObject>> = callSafely {
        val response = api.getJsonObject("/app/tasks/enrollments", mapOf("page" to page.toString()))
        // Rows are kept as raw JSONObjects, with no model parsing.
        Page.fromJson(response) { object_ -> object_ }
    }

    suspend fun listExecutions(
        page: Int = 1,
        pageSize: Int = 20,
        status: String? = null
    ): Result<Page<EnrollmentDetail>> = callSafely {
        val response = api.getJsonObject(
            "/app/task-executions",
            mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "status" to status
            )
        )
        Page.fromJson(response) { json -> EnrollmentDetail.fromJson(json) }
    }

    /**
     * The response goes to EnrollmentDetail.fromJson even if null; no check is made here.
     */
    suspend fun getExecution(executionId: String): Result<EnrollmentDetail> = callSafely {
        EnrollmentDetail.fromJson(api.getJsonObject("/app/task-executions/$executionId"))
    }

    suspend fun claimIssue(issueId: String): Result<String> = callSafely {
        // The returned id is the only part of the claim response that is used.
        val result = api.postForJsonObject("/app/task-executions/issues/$issueId/claim", JSONObject())
            ?: throw IllegalStateException("领取结果异常")
        result.getString("id")
    }

    suspend fun abandonExecution(executionId: String) = callSafely {
        api.postEmpty("/app/task-executions/$executionId/abandon")
        Unit
    }

    /**
     * The reason is sent in the body, and the segment is placed directly into the path.
     */
    suspend fun getEnrollmentPrivate(
        enrollmentId: String,
        segment: String,
        reason: String
    ): Result<JSONObject> = callSafely {
        api.postForJsonObject(
            "/app/tasks/enrollments/$enrollmentId/private/$segment",
            JSONObject().put("reason", reason)
        ) ?: throw IllegalStateException("资料读取结果异常")
    }

    suspend fun submitEvidence(
        executionId: String,
        evidence: List<TaskEvidenceValue>
    ) = callSafely {
        api.postForJsonObject(
            "/app/task-executions/$executionId/submit",
            JSONObject().put(
                "evidence",
                JSONArray(
                    evidence.map { e ->
                        JSONObject()
                            .put("requirement_code", e.code)
                            .put("text", e.text ?: JSONObject.NULL)
                            .put("image_ids", JSONArray(e.images.map { it.imageId }))
                    }
                )
            )
        )
        Unit
    }

    /**
     * Uses the same assets endpoint as uploadScreenshot but tags the file with version_id instead
     * of execution_id, and returns the bare id without a prefix.
     */
    suspend fun uploadAsset(
        taskId: String,
        fieldCode: String,
        data: ByteArray,
        versionId: String
    ): Result<String> = callSafely {
        val body = JSONObject()
            .put("field_code", fieldCode)
            .put("version_id", versionId)
            .put("data", Base64.getEncoder().encodeToString(data))
        val result = api.postForJsonObject("/app/tasks/$taskId/assets", body)
            ?: throw IllegalStateException("附件上传结果异常")
        result.getString("id")
    }

    /**
     * A fixed reason string is sent with every read.
     */
    suspend fun readAsset(assetId: String): Result<ByteArray> = callSafely {
        val result = api.postForJsonObject(
            "/app/tasks/assets/$assetId/read",
            JSONObject().put("reason", "查看任务凭证")
        ) ?: throw IllegalStateException("附件读取失败")
        // Invalid Base64 in data makes the decoder throw IllegalArgumentException inside the
        // callSafely block.
        Base64.getDecoder().decode(result.getString("data"))
    }

    suspend fun appealExecution(executionId: String, reason: String) = callSafely {
        api.postForJsonObject(
            "/app/tasks/appeals",
            JSONObject().put("execution_id", executionId).put("reason", reason)
        )
        Unit
    }

    private fun parseTask(json: JSONObject) = TaskItem.fromJson(json)

    // The task list under the name and parameters the task centre calls it with.
    suspend fun list(scene: String? = null, type: String? = null, pageSize: Int = 20, status: String? = null, page: Int = 1) =
        listTasks(scope = status ?: scene, page = page, pageSize = pageSize, taskType = type)
}
