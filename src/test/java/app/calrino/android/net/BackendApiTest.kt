package app.calrino.android.net

import app.calrino.android.BuildConfig
import app.calrino.android.CannedServer

import java.io.IOException

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val server = CannedServer()
    private val url = BuildConfig.BACKEND_URL

    @After
    fun tearDown() = server.stop()

    private fun apiError(call: () -> Unit): ApiException = try {
        call()
        fail("ApiException expected")
        throw AssertionError()
    } catch (e: ApiException) {
        e
    }

    @Test
    fun errorsCarryTheBackendCodeOrTheHttpStatus() {
        server.answer(403, """{"error":{"code":"PERMISSION_NODE_TIER_FORBIDDEN","message":"upgrade"}}""")
        apiError { BackendApi.getNodes(url, "at") }.let {
            assertEquals("PERMISSION_NODE_TIER_FORBIDDEN", it.code)
            assertEquals("upgrade", it.message)
        }
        server.answer(502, "<html>bad gateway</html>")
        apiError { BackendApi.refresh(url, "rt") }.let {
            assertEquals("HTTP_502", it.code)
            assertEquals("请求失败 (502)", it.message)
        }
        server.answer(200, """{"helper_token":"h","helper_refresh_token":"r","expires_in":60}""")
        assertEquals("MALFORMED", apiError { BackendApi.exchangeHelperToken(url, "at") }.code)
    }

    @Test
    fun aTransportFailureIsAnIoErrorThatNeverCountsAsAuth() {
        server.stop()
        try {
            BackendApi.login(url, "e", "p", "d", "n")
            fail("IOException expected")
        } catch (e: IOException) {
            assertFalse(e is ApiException)
            assertFalse(BackendApi.isAuthError(e))
        }
    }

    @Test
    fun nodesOfANormalisedSetAndAnEmptyAnswer() {
        server.answer(204)
        val (default, nodes) = BackendApi.getNodes(url, "at", " CN ")
        assertEquals("GET /v1/nodes?set=cn", server.lastRequest)
        assertNull(default)
        assertTrue(nodes.isEmpty())
        server.answer(200, """{"default_node_id":"x"}""")
        assertEquals("x", BackendApi.getNodes(url, "at", "").first)
        assertEquals("GET /v1/nodes", server.lastRequest)
    }

    @Test
    fun onlyANonTerminal401IsAnAuthError() {
        assertTrue(BackendApi.isAuthError(ApiException("ACCESS_TOKEN_EXPIRED", 401, "")))
        for (code in listOf("REFRESH_TOKEN_INVALID", "SESSION_REVOKED", "INVALID_CREDENTIALS")) {
            assertFalse(code, BackendApi.isAuthError(ApiException(code, 401, "")))
        }
        assertFalse(BackendApi.isAuthError(ApiException("ACCESS_TOKEN_EXPIRED", 403, "")))
    }
}
