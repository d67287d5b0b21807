package app.ui.task

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.account.sdk
import app.account.value
import app.invite.see
import app.start.Ui
import com.ad.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The system photo picker answers the app's request with the picture's uri; the content resolver serves [png] (a plain picture by default). */
internal fun ComposeTestRule.pickPicture(
    activity: MainActivity,
    png: ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(),
) {
    val uri = Uri.parse("content://media/picker/0/1")
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
    val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    Ui(this).settle()
}

/** Taps the button (not the heading) that shows [text]. */
internal fun ComposeTestRule.press(text: String) {
    see(text)
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()
    Ui(this).settle()
}

/** Types into the [index]th text field on screen. */
internal fun ComposeTestRule.type(index: Int, text: String) = onAllNodes(hasSetTextAction())[index].performTextInput(text)

/** The signed-in user enrolled in the survey t2 (city 杭州) and claimed its December issue; returns the execution id. */
internal fun surveyInProgress(): String = runBlocking {
    val answers = JSONArray().put(JSONObject().put("code", "city").put("value", "杭州")).put(JSONObject().put("code", "age").put("value", "26-35"))
    sdk.taskApi.enrollTask("t2", "v1", answers).value()
    sdk.taskApi.claimIssue("i2").value()
}
