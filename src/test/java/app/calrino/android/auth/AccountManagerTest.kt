package app.calrino.android.auth

import app.calrino.android.BuildConfig
import app.calrino.android.CannedServer
import app.calrino.android.DEMO_EMAIL
import app.calrino.android.DEMO_PASSWORD
import app.calrino.android.login
import app.calrino.android.signIn
import app.calrino.android.startBackend

import app.calrino.android.net.ApiException
import app.calrino.android.net.BackendApi
import app.calrino.android.net.NodeInfo

import host.DeviceKeyStore

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A token store whose reads follow a script, as when another writer stores tokens meanwhile. */
    private class ScriptedStore(access: List<String?>, refresh: List<String?>) : TokenStore {
        private val access = ArrayDeque(access)
        private val refresh = ArrayDeque(refresh)
        val saved = mutableListOf<List<String?>>()
        override val accessToken: String? get() = if (access.size > 1) access.removeFirst() else access.first()
        override val refreshToken: String? get() = if (refresh.size > 1) refresh.removeFirst() else refresh.first()
        override fun saveTokens(accessToken: String, refreshToken: String, expiresInSeconds: Long, rotatedFrom: String?): Boolean {
            saved += listOf(accessToken, refreshToken, rotatedFrom)
            return true
        }
    }

    private fun authError() = ApiException("ACCESS_TOKEN_EXPIRED", 401, "expired")

    /** A backend call that accepts only [good]. */
    private fun acceptOnly(good: String): suspend (String) -> String = { if (it == good) "ok:$it" else throw authError() }

    private fun needsLogin(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        fail("NeedLoginException expected")
        ""
    } catch (e: NeedLoginException) {
        e.message!!
    }

    @Test
    fun loginKeepsTheSessionInTheSecureStoreUntilLogout() = runBlocking {
        DeviceKeyStore.install()
        startBackend()
        AccountManager.login(context, DEMO_EMAIL, DEMO_PASSWORD)
        assertTrue(AccountManager.isLoggedIn(context))
        AccountManager.logout(context)
        assertFalse(AccountManager.isLoggedIn(context))
    }

    @Test
    fun defaultNodeAndHelperExchangeRefreshAnExpiredAccessToken() = runBlocking {
        val session = signIn(context, accessLifetimeS = 1)
        val store = WebSessionStore(context)
        assertEquals("hk-1", AccountManager.defaultNode(store, " CN "))
        Thread.sleep(1100)
        assertTrue(AccountManager.exchangeHelper(store).helperToken.startsWith("ht_"))
        assertNotEquals(session.refreshToken, store.refreshToken)
    }

    @Test
    fun runWithAccessTokenRetriesAnotherWritersTokenBeforeRefreshing() {
        assertEquals("not signed in", needsLogin { AccountManager.runWithAccessToken(ScriptedStore(listOf(null), listOf(null))) { "x" } })
        val store = ScriptedStore(listOf("a1", "a2"), listOf("r1"))
        assertEquals("ok:a2", runBlocking { AccountManager.runWithAccessToken(store, acceptOnly("a2")) })
        assertTrue(store.saved.isEmpty())
        assertEquals("session expired", needsLogin { AccountManager.runWithAccessToken(ScriptedStore(listOf("a1"), listOf(null)), acceptOnly("a2")) })
    }

    @Test
    fun aRefreshPersistsTheRotatedPair() {
        startBackend()
        val session = login()
        val store = ScriptedStore(listOf("at_stale"), listOf(session.refreshToken))
        val nodes = runBlocking {
            AccountManager.runWithAccessToken(store) { BackendApi.getNodes(BuildConfig.BACKEND_URL, it).second }
        }
        assertEquals(listOf("de-fra-1", "nl-ams-1"), nodes.map { it.id })
        assertEquals(session.refreshToken, store.saved.single()[2])
    }

    @Test
    fun aRefusedRefreshAdoptsOnlyAPairAnotherWriterStored() {
        val server = CannedServer()
        try {
            server.answer(401, """{"error":{"code":"REFRESH_TOKEN_INVALID","message":"used"}}""")
            val adopted = ScriptedStore(listOf("a1", "a1", "a_other"), listOf("r1", "r_other"))
            assertEquals("ok:a_other", runBlocking { AccountManager.runWithAccessToken(adopted, acceptOnly("a_other")) })
            assertEquals(
                "session expired, please sign in again",
                needsLogin { AccountManager.runWithAccessToken(ScriptedStore(listOf("a1"), listOf("r1")), acceptOnly("a_other")) },
            )
            for (status in listOf(408, 429, 503)) {
                server.answer(status, """{"error":{"code":"BUSY","message":"later"}}""")
                try {
                    runBlocking { AccountManager.runWithAccessToken(ScriptedStore(listOf("a1"), listOf("r1")), acceptOnly("a2")) }
                    fail("ApiException expected for $status")
                } catch (e: ApiException) {
                    assertEquals(status, e.status)
                }
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun pickDefaultNodePrefersTheBackendDefaultThenPriorityThenLowerId() {
        val nodes = listOf(NodeInfo("b", "", "", "", 5.0), NodeInfo("a", "", "", "", 5.0), NodeInfo("c", "", "", "", 1.0))
        assertEquals("c", AccountManager.pickDefaultNode("c", nodes))
        assertEquals("a", AccountManager.pickDefaultNode(" ", nodes))
        assertEquals("", AccountManager.pickDefaultNode(null, emptyList()))
    }
}
