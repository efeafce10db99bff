package app.calrino.android.auth

import android.content.Context

import app.calrino.android.storeWebSession

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebSessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = WebSessionStore(context)
    private val prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)

    private fun session() = JSONObject(prefs.getString("calrino.session", null)!!)

    @Test
    fun saveTokensIsACompareAndSetOnTheStoredSession() {
        assertFalse(store.saveTokens("a", "r", 60, null))
        storeWebSession(context, "a1", "r1")
        assertFalse(store.saveTokens("a2", "r2", 60, rotatedFrom = "r0"))
        assertEquals("a1", store.accessToken)
        assertTrue(store.saveTokens("a2", "r2", 60, rotatedFrom = "r1"))
        assertEquals("r2", store.refreshToken)
        assertTrue(session().getLong("accessTokenExpiresAt") > System.currentTimeMillis())
        assertTrue(store.saveTokens("a3", "r3", 0))
        assertFalse(session().has("accessTokenExpiresAt"))
    }

    @Test
    fun aCorruptOrBlankSessionReadsAsSignedOut() {
        prefs.edit().putString("calrino.session", "{not json").commit()
        assertNull(store.accessToken)
        assertFalse(store.isLoggedIn())
        storeWebSession(context, " ", null)
        assertNull(store.accessToken)
        assertNull(store.refreshToken)
    }
}
