/*
 * Checks ResponseParser.parse on the JSON envelope of code, message and data, and
 * RetryPolicy.isRetryable on ApiException codes. For a well-formed envelope, parse returns a
 * result whose value() yields data on code 0, or throws an ApiException with the server's code and
 * message. A body that is not an envelope throws at parse time with -2 and the HTTP status as
 * subCode.
 */
package app.api

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ResponseParserTest {
    @Test
    fun codeZeroGivesTheDataAndJsonNullGivesNull() {
        val data = ResponseParser.parse("""{"code":0,"message":"ok","data":{"id":"u1"}}""", 200).value() as JSONObject
        assertEquals("u1", data.getString("id"))
        // JSON null in data comes back from value() as Kotlin null, not as a JSON null object.
        assertNull(ResponseParser.parse("""{"code":0,"message":"ok","data":null}""", 200).value())
    }

    @Test
    fun errorCodeBecomesApiExceptionWithTheServerMessage() {
        val parsed = ResponseParser.parse("""{"code":20010,"message":"账号已被封禁","data":null}""", 403)
        // parse itself returns normally for an error envelope; the exception is thrown only when
        // value() is read.
        val error = assertThrows(ApiException::class.java) { parsed.value() }
        assertEquals(20010, error.code)
        assertEquals("账号已被封禁", error.message)
    }

    @Test
    fun bodyWithoutEnvelopeFailsWithMinus2AndTheStatus() {
        val error = assertThrows(ApiException::class.java) { ResponseParser.parse("<html>gateway</html>", 404) }
        assertEquals(-2, error.code)
        assertEquals(404, error.subCode)
    }

    @Test
    fun onlyAnExpiredTokenIsRetryable() {
        // Only 10001 is retryable; the banned-account code and the -1 network failure are not.
        assertTrue(RetryPolicy.isRetryable(ApiException(10001, "请先登录")))
        assertFalse(RetryPolicy.isRetryable(ApiException(20010, "账号已被封禁")))
        assertFalse(RetryPolicy.isRetryable(ApiException(-1, "网络请求失败")))
    }
}
