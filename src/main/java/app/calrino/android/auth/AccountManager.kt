package app.calrino.android.auth

import android.content.Context
import android.os.Build
import app.calrino.android.BuildConfig
import app.calrino.android.net.ApiException
import app.calrino.android.net.BackendApi
import app.calrino.android.net.HelperMaterial
import app.calrino.android.net.NodeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account operations against the backend: login, default node resolution, helper-material
 * exchange, and logout. Token refresh is handled by [runWithAccessToken].
 */
object AccountManager {
    private val backendUrl = BuildConfig.BACKEND_URL

    /**
     * Built from the application context, so the cached store does not keep an Activity alive.
     */
    @Volatile private var cached: SecureStore? = null

    private fun store(context: Context): SecureStore {
        cached?.let { return it }
        val s = SecureStore(context.applicationContext)
        cached = s
        return s
    }

    fun isLoggedIn(context: Context): Boolean = store(context).isLoggedIn

    suspend fun login(context: Context, email: String, password: String) {
        withContext(Dispatchers.IO) {
            val s = store(context)
            val session = BackendApi.login(backendUrl, email, password, s.deviceId(), deviceName())
            s.saveSession(email, session.accessToken, session.refreshToken)
        }
    }

    fun logout(context: Context) {
        store(context).clearSession()
    }

    suspend fun exchangeHelper(store: TokenStore): HelperMaterial =
        withAccessToken(store) { BackendApi.exchangeHelperToken(backendUrl, it) }

    /**
     * Resolves the account's default node id: fetches the nodes list and picks locally
     * with [pickDefaultNode].
     */
    suspend fun defaultNode(store: TokenStore, nodeSet: String = ""): String =
        withAccessToken(store) { token ->
            val (defaultId, nodes) = BackendApi.getNodes(backendUrl, token, nodeSet)
            pickDefaultNode(defaultId, nodes)
        }

    /**
     * Returns the backend default id when it is not blank; otherwise the node with the
     * highest priority score (ties go to the lowest id), or "" when there are no nodes.
     */
    internal fun pickDefaultNode(defaultId: String?, nodes: List<NodeInfo>): String {
        // A blank backend default counts as none and falls through to the local pick.
        val def = defaultId?.takeIf { it.isNotBlank() }
        if (def != null) return def
        // Orders by priority score, then ranks the lower id as larger so maxWithOrNull picks it on
        // ties: with scores 5 and 5 and ids "a" and "b", compare gives 1 and "a" wins.
        val bestPriority = Comparator<NodeInfo> { a, b ->
            a.priorityScore.compareTo(b.priorityScore)
                .takeIf { it != 0 }
                ?: (a.id < b.id).compareTo(b.id < a.id)
        }
        // An empty list yields null and falls through to the empty-string result.
        nodes.maxWithOrNull(bestPriority)?.let { return it.id }
        return ""
    }

    /** Runs [block] with an access token on the IO dispatcher, see [runWithAccessToken]. */
    private suspend fun <T> withAccessToken(
        store: TokenStore,
        block: suspend (accessToken: String) -> T,
    ): T = withContext(Dispatchers.IO) { runWithAccessToken(store, block) }

    /**
     * Runs [block] with the stored access token. On an auth error it first retries with a
     * token another writer may have stored meanwhile, then refreshes once, persists the
     * rotated pair and retries with the new access token.
     */
    internal suspend fun <T> runWithAccessToken(
        store: TokenStore,
        block: suspend (accessToken: String) -> T,
    ): T {
        // Without a stored access token no request is made at all.
        val attempted = store.accessToken ?: throw NeedLoginException("not signed in")
        try {
            return block(attempted)
        } catch (e: ApiException) {
            if (!BackendApi.isAuthError(e)) throw e
        }
        // The stored token may have been replaced by another writer since it was read;
        // retry with that one before refreshing.
        val rotatedTokenRetry = store.accessToken.takeIf { it != null && it != attempted }
        if (rotatedTokenRetry != null) {
            try {
                return block(rotatedTokenRetry)
            } catch (e: ApiException) {
                if (!BackendApi.isAuthError(e)) throw e
            }
        }
        val refreshToken = store.refreshToken
            ?: throw NeedLoginException("session expired")
        val rotated = try {
            BackendApi.refresh(backendUrl, refreshToken)
        } catch (e: ApiException) {
            // Anything outside 4xx, as well as 408 and 429, is transient and surfaces as-is.
            // On a rejected refresh, adopt a pair another writer stored meanwhile, if any.
            if (e.status !in 400..499 || e.status == 408 || e.status == 429) throw e
            // Only a pair stored by another writer since this refresh token was read is adopted.
            // An unchanged refresh token, a missing access token, or a token already tried means
            // the session is gone.
            val rotatedTo = store.accessToken
            if (store.refreshToken == refreshToken ||
                rotatedTo == null ||
                rotatedTo == attempted ||
                rotatedTo == rotatedTokenRetry
            ) {
                throw NeedLoginException("session expired, please sign in again")
            }
            // An error from this attempt propagates without any further retry.
            return block(rotatedTo)
        }
        // Saved before the retry, so the rotated pair survives even if the block then fails. The
        // returned flag is ignored.
        store.saveTokens(
            rotated.accessToken,
            rotated.refreshToken,
            rotated.expiresIn.toLong(),
            rotatedFrom = refreshToken,
        )
        // An auth error here propagates as ApiException, because there is no second refresh.
        return block(rotated.accessToken)
    }

    /**
     * trim drops the stray space when either build field is empty.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
