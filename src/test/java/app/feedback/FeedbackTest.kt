/*
 * Covers the feedback flow end to end. It tests FeedbackViewModel's form and screenshot upload,
 * the FeedbackNewState.validate rules, TicketListViewModel, FeedbackDetailViewModel's replies and
 * refresh, and two journeys through the Mine tab UI. The stub server stores the tickets, and
 * replyFeedback adds a staff answer to one. Screenshots are real PNG files written to the cache
 * dir; NATIVE graphics mode lets Bitmap encode them. Uploads and submits run asynchronously, so
 * the tests poll view model state with awaitUntil.
 */
package app.feedback

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.account.value
import app.model.FeedbackCategory
import app.testing.StubBackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import app.invite.see
import app.ui.task.pickPicture
import app.invite.startApp
import app.invite.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the current application from Robolectric.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** A picked screenshot: a small PNG in the cache dir. */
    private fun screenshot(name: String = "shot.png"): Uri {
        // Distinct names keep several screenshots as separate files; reusing a name overwrites the
        // file.
        val file = File(context.cacheDir, name)
        // A 64×48 solid blue bitmap; PNG is lossless, so the quality of 100 has no effect.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Waits for the categories, since selecting a category and validating both check against them.
     */
    private fun newForm() = FeedbackViewModel(sdk).also { vm -> awaitUntil { !vm.value.loadingCategories } }

    @Test fun submitsATicketWithCategoryAndScreenshotAndListsIt() {
        startAsGuest()
        val vm = newForm()
        // Takes the last category, whose code is then checked on the created ticket.
        val category = vm.value.categories.last()
        vm.selectCategory(category.code)
        // Surrounding spaces are trimmed before sending, as the checked message body shows.
        vm.setContent("  提现页面一直转圈，等了五分钟  ")
        vm.addShot(context, screenshot())
        // Each shot uploads on its own; submit is tried only when none is still uploading and the
        // single shot has a server path.
        awaitUntil { vm.value.shots.none { it.uploading } }
        assertNotNull(vm.value.shots.single().path)
        vm.submit()
        // Waits for either outcome so a failure ends the wait; the !! then fails the test if an
        // error came back instead.
        awaitUntil { vm.value.created != null || vm.value.error != null }
        val created = vm.value.created!!
        assertEquals(category.code, created.categoryCode)
        assertEquals("提现页面一直转圈，等了五分钟", created.messages.single().body)
        assertEquals(1, created.messages.single().images.size)

        val list = TicketListViewModel(sdk).also { l -> awaitUntil { !l.state.loading } }
        // The newly created ticket heads the list.
        assertEquals(created.id, list.state.items.first().id)
        assertNull(list.state.error)
    }

    @Test fun formChecksContentCategoryAndScreenshots() {
        val categories = listOf(FeedbackCategory("withdraw", "提现问题"))
        // Ten characters pass the content check; nine after trimming fail, 500 pass and 501 fail,
        // so the trimmed length must be 10 to 500.
        val ok = FeedbackNewState(loadingCategories = false, categories = categories, selectedCode = "withdraw", content = "一二三四五六七八九十")
        assertNull(ok.validate())
        assertEquals("category", ok.copy(selectedCode = null).validate()?.field)
        // A code that is not among the categories fails just like having no code at all.
        assertEquals("category", ok.copy(selectedCode = "gone").validate()?.field)
        assertEquals("content", ok.copy(content = "  一二三四五六七八九  ").validate()?.field)
        assertEquals("content", ok.copy(content = "字".repeat(501)).validate()?.field)
        assertNull(ok.copy(content = "字".repeat(500)).validate())
        // A failed upload fails validation on images, while one still uploading only blocks
        // isReadyToSubmit.
        assertEquals("images", ok.copy(shots = listOf(FeedbackShot("a", failed = true))).validate()?.field)
        assertFalse(ok.copy(shots = listOf(FeedbackShot("a", uploading = true))).isReadyToSubmit)

        startAsGuest()
        val vm = newForm()
        // Four adds end with exactly MAX_ATTACHMENTS shots in the form.
        repeat(4) { vm.addShot(context, screenshot("shot$it.png")) }
        assertEquals(FeedbackNewState.MAX_ATTACHMENTS, vm.value.shots.size)
        // an invalid form is not sent: the attempt counter moves focus to the failing field
        vm.setContent("太短")
        // Waits for the uploads so that the rejection comes from the short content.
        awaitUntil { vm.value.shots.none { it.uploading } }
        vm.submit()
        // After one rejected submit, the field is content, the counter reads 1, and submitting
        // never starts.
        assertEquals("content", vm.value.validationField)
        assertEquals(1, vm.value.validationAttempt)
        assertFalse(vm.value.submitting)
    }

    @Test fun ticketConversationFromTheMineTab() {
        startAsGuest()
        val code = runBlocking { sdk.feedbackRepository.getCategories() }.value().first().code
        // The ticket is created through the repository with no images, so the UI walk starts from
        // an existing conversation.
        val ticket = runBlocking { sdk.feedbackRepository.createFeedback(code, "阅读奖励没有到账，请帮忙查看", emptyList()) }.value()
        backend.server.replyFeedback(ticket.id, "请补充阅读的文章")
        compose.startApp()
        compose.tap("我的")
        compose.tap("客服与反馈")
        compose.tap("阅读奖励没有到账，请帮忙查看")
        compose.see("请补充阅读的文章")
        // The reply box is the first text field on the detail page.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("读的是第一篇")
        compose.tap("发送补充说明")
        // Reads the server's copy through getFeedback, proving the reply was sent and not only
        // shown.
        awaitUntil { runBlocking { sdk.feedbackRepository.getFeedback(ticket.id) }.value().messages.any { it.body == "读的是第一篇" } }
    }

    @Test fun conversationTakesImageRepliesAndShowsTheServiceAnswer() {
        startAsGuest()
        val code = runBlocking { sdk.feedbackRepository.getCategories() }.value().first().code
        val ticket = runBlocking { sdk.feedbackRepository.createFeedback(code, "签到奖励没有到账，请帮忙查看", emptyList()) }.value()
        val vm = FeedbackDetailViewModel(sdk, ticket.id).also { v -> awaitUntil { !v.uiState.loading } }
        assertEquals(ticket.id, vm.uiState.detail!!.id)

        // uploadImage returns the server path or null, and the !! turns a null into a test
        // failure.
        val path = runBlocking { vm.uploadImage(context, screenshot()) }!!
        vm.sendFeedback("补充一张截图", listOf(path))
        awaitUntil { !vm.uiState.sending }
        assertNull(vm.uiState.sendError)
        // sentTick counts successful sends, so a single send gives 1.
        assertEquals(1, vm.uiState.sentTick)
        val reply = vm.uiState.detail!!.messages.last()
        assertEquals(listOf(path), reply.images)
        // The user's own reply is not from staff; the answer added by replyFeedback is.
        assertFalse(reply.isStaff)

        backend.server.replyFeedback(ticket.id, "已为你补发奖励")
        vm.refresh()
        awaitUntil { !vm.uiState.refreshing }
        val answer = vm.uiState.detail!!.messages.last()
        assertTrue(answer.isStaff)
        assertEquals("已为你补发奖励", answer.body)
    }

    @Test fun feedbackFromTheMineTab() {
        val activity = compose.startApp()
        compose.tap("我的")
        compose.tap("客服与反馈")
        compose.tap("提交新的反馈")
        compose.see("问题分类 *")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("积分一直没有到账，请帮忙看看")
        compose.tap("选择图片")
        // pickPicture answers the activity's image picker with a picture.
        compose.pickPicture(activity)
        // the nav bar title reads "提交反馈" too: the button is the last node with that text
        compose.onAllNodes(hasText("提交反馈"), useUnmergedTree = true).onLast().performClick()
        compose.see("反馈详情")
        compose.see("积分一直没有到账，请帮忙看看")
        // single() also proves that exactly one ticket was created.
        val ticket = synchronized(backend.server.store) { backend.server.store.feedback.single() }
        assertEquals(1, ticket.getJSONArray("messages").getJSONObject(0).getJSONArray("images").length())
    }
}
