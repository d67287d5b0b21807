package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import app.model.AppVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** App update manager: owns the prompt UI state and drives download/verify/install. */
class UpdateManager(context: Context) {
    companion object

    private val context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val state = MutableStateFlow<UpdatePrompt?>(null)
    /** Null whenever there is no update to show. */
    val stateFlow: StateFlow<UpdatePrompt?> = state.asStateFlow()

    private var downloadJob: Job? = null
    /** A download that completed but hasn't been installed yet — retry reuses it. */
    private var apkFile: File? = null

    /**
     * Present [version]. A different version replaces whatever prompt is showing
     * (with its progress); forcing an already-shown optional prompt upgrades it.
     * Never downgrades — a force prompt can't be dismissed.
     */
    fun showPrompt(version: AppVersion, force: Boolean) {
        val current = state.value
        if (current != null && current.version.versionCode == version.versionCode) {
            if (force && !current.force) state.value = current.copy(force = true)
            return // same offer already prompting
        }
        downloadJob?.cancel()
        apkFile = null
        state.value = UpdatePrompt(version, force)
    }

    /** The prompt under the names the launch flow and settings call it by. */
    fun promptUpdate(version: AppVersion, force: Boolean) = showPrompt(version, force)
    fun showUpdate(version: AppVersion, force: Boolean) = showPrompt(version, force)

    /** Begin or retry the download behind the currently prompted update. */
    fun startDownload() {
        val current = state.value ?: return
        val job = downloadJob
        if (job != null && job.isActive) return // already downloading
        val finished = apkFile?.takeIf { it.length() > 0 }
        state.value = current.copy(
            phase = UpdatePhase.DOWNLOADING,
            notice = null, downloadedBytes = 0L, totalBytes = null,
        )
        downloadJob = scope.launch {
            val file = finished ?: try {
                download(current.version) { isActive }
            } catch (e: Exception) {
                if (!isActive) return@launch
                state.value = current.copy(phase = UpdatePhase.FAILED, notice = messageOf(e))
                return@launch
            }
            if (!isActive) return@launch
            apkFile = file
            runCatching { install(file, current) }.onFailure { e ->
                state.value = current.copy(phase = UpdatePhase.FAILED, notice = messageOf(e))
            }
        }
    }

    /**
     * Dismiss the prompt — allowed only for optional updates. Cancels any
     * in-flight download and forgets the downloaded APK.
     */
    fun cancelDownload() {
        val current = state.value
        if (current?.force == true) return
        downloadJob?.cancel()
        apkFile = null
        state.value = null
    }

    /** Settings' names: drop the optional prompt and its download, or start it again. */
    fun cancelAll() = cancelDownload()
    fun resumeAll() = startDownload()

    /** The dialog wrappers' names (DismissAdapter, StartReaderFunction …). */
    fun dismiss() = cancelDownload()
    fun start() = startDownload()

    /** Download the APK to cache and verify its bytes, updating state as we go. */
    private fun download(version: AppVersion, active: () -> Boolean): File {
        // A blank URL means no installer has been configured yet.
        val rawUrl = version.url.trim()
        if (rawUrl.isEmpty()) throw UpdateException("后台还没有配置安装包地址")
        val response = try {
            client.newCall(Request.Builder().url(rawUrl).build()).execute()
        } catch (@Suppress("SwallowedException") e: IOException) {
            throw UpdateException("下载失败，请检查网络后重试")
        }
        val file = response.use {
            if (!response.isSuccessful) {
                throw UpdateException("下载失败（HTTP ${response.code}）")
            }
            val body = response.body ?: throw UpdateException("下载失败：安装包内容为空")
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "ad-${version.versionCode}.apk")
            // A partial APK must not survive an interrupted download.
            try {
                body.byteStream().use { input ->
                    out.outputStream().use { output ->
                        val total = body.contentLength().takeIf { it > 0 }
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        var reported = 0L
                        var n: Int
                        while (input.read(buffer).also { n = it } >= 0) {
                            if (!active()) throw IOException("cancelled")
                            output.write(buffer, 0, n)
                            done += n
                            // Throttle state churn to roughly once per 256 KB.
                            if (done - reported >= 256 * 1024 || done == total) {
                                state.value = state.value?.copy(
                                    downloadedBytes = done, totalBytes = total,
                                )
                                reported = done
                            }
                        }
                        state.value = state.value?.copy(
                            downloadedBytes = done, totalBytes = total,
                        )
                    }
                }
            } catch (e: IOException) {
                out.delete()
                throw UpdateException("下载中断，请重试")
            }
            if (out.length() <= 0) {
                out.delete()
                throw UpdateException("下载失败：安装包为空文件")
            }
            out
        }

        // Integrity: if a SHA-256 digest is configured, the bytes must match
        // or the file is deleted.
        val expected = version.fileHash?.trim()?.takeIf { it.isNotEmpty() }
        if (expected != null) {
            if (!expected.matches(Regex("[a-fA-F0-9]{64}"))) {
                file.delete()
                throw UpdateException("安装包摘要配置无效，请联系平台")
            }
            if (!sha256(file).equals(expected, ignoreCase = true)) {
                file.delete()
                throw UpdateException("安装包校验不通过，已丢弃，请重试")
            }
        }
        return file
    }

    /** Hand the verified APK to the system installer, or guide the unknown-source grant. */
    private fun install(file: File, current: UpdatePrompt) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            state.value = current.copy(
                phase = UpdatePhase.PERMISSION,
                notice = "还需在系统设置里允许本应用「安装未知应用」，打开后返回再点「继续安装」",
            )
            openUnknownSourcesSettings()
            return
        }
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Starting the installer may still fail; report it instead of crashing.
        val launched = runCatching { context.startActivity(intent) }.isSuccess
        state.value = if (launched) {
            current.copy(
                phase = UpdatePhase.INSTALLING,
                notice = "已打开系统安装界面，请按提示完成安装",
            )
        } else {
            current.copy(phase = UpdatePhase.FAILED, notice = "没有找到可用的系统安装程序")
        }
    }

    private fun openUnknownSourcesSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    private fun messageOf(e: Throwable): String =
        (e as? UpdateException)?.message ?: "更新失败，请稍后重试"

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buffer).also { n = it } > 0) digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
