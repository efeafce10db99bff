/*
 * Talks to the backend through the bundled core rather than an HTTP client of its own. Each public
 * call builds a path and an optional JSON body, then passes them to the private request function.
 * That function wraps them in a JSON envelope for Mobile.httpRequest and decodes the reply.
 * Transport failures surface as IOException, and non-2xx statuses surface as ApiException. Callers
 * can pass such failures to isAuthError to decide whether a token refresh might help.
 */
package app.calrino.android.net

import java.io.IOException
import java.net.URLEncoder
import mobile.Mobile
import org.json.JSONObject

/**
 * REST client for the backend. Every network request is performed by the bundled
 * core ([Mobile.httpRequest]) via a JSON request envelope.
 */
object BackendApi {

    /**
     * Auth error codes that cannot be repaired by refreshing the access token.
     * Any other HTTP 401 is treated as recoverable via a fresh access token.
     */
    private val TERMINAL_AUTH_CODES = setOf(
        "REFRESH_TOKEN_INVALID",
        "SESSION_REVOKED",
        "INVALID_CREDENTIALS",
    )

    /** Whether [e] is an HTTP 401 failure whose code is not one of [TERMINAL_AUTH_CODES]. */
    fun isAuthError(e: Throwable): Boolean =
        e is ApiException && e.status == 401 && e.code !in TERMINAL_AUTH_CODES

    fun login(
        baseUrl: String,
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
    ): AuthSession {
        // No bearer token is sent here. A 2xx reply with an empty body becomes an "EMPTY"
        // ApiException with status 0, which isAuthError never treats as recoverable.
        val response = request(
            baseUrl,
            "/v1/auth/login",
            "POST",
            accessToken = null,
            body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("device_id", deviceId)
                .put("device_name", deviceName),
        ) ?: throw ApiException("EMPTY", 0, "empty login response")
        // If the reply has no "session" object, getJSONObject throws org.json's JSONException
        // rather than ApiException.
        val session = response.getJSONObject("session")
        return parseSession(session)
    }

    fun refresh(baseUrl: String, refreshToken: String): AuthSession {
        val response = request(
            baseUrl,
            "/v1/auth/refresh",
            "POST",
            accessToken = null,
            body = JSONObject().put("refresh_token", refreshToken),
        ) ?: throw ApiException("EMPTY", 0, "empty refresh response")
        val session = response.getJSONObject("session")
        return parseSession(session)
    }

    /**
     * The body is an empty object rather than null, so the request still carries a Content-Type
     * header.
     */
    fun exchangeHelperToken(baseUrl: String, accessToken: String): HelperMaterial {
        val response = request(
            baseUrl,
            "/v1/helper/token-exchange",
            "POST",
            accessToken = accessToken,
            body = JSONObject(),
        ) ?: throw ApiException("EMPTY", 0, "empty token-exchange response")
        // A missing field reads as an empty string or 0, so any absent or non-positive value fails
        // the check below.
        val helperToken = response.optString("helper_token")
        val helperRefreshToken = response.optString("helper_refresh_token")
        val expiresIn = response.optLong("expires_in", 0L)
        val refreshExpiresIn = response.optLong("refresh_expires_in", 0L)
        if (helperToken.isEmpty() || helperRefreshToken.isEmpty() || expiresIn <= 0 || refreshExpiresIn <= 0L) {
            // Status 200 marks this as a well-formed HTTP exchange with bad content, which keeps
            // isAuthError false.
            throw ApiException("MALFORMED", 200, "helper token response is malformed")
        }
        return HelperMaterial(helperToken, helperRefreshToken, expiresIn, refreshExpiresIn)
    }

    /**
     * Returns (defaultNodeId, nodes). [nodeSet] is an optional `set` query parameter; an empty
     * string requests the default set with no `set` query parameter.
     */
    fun getNodes(baseUrl: String, accessToken: String, nodeSet: String = ""): Pair<String?, List<NodeInfo>> {
        // For example, " EU " becomes "eu", which gives the path "/v1/nodes?set=eu".
        val normalized = nodeSet.trim().lowercase()
        val path = if (normalized.isEmpty()) {
            "/v1/nodes"
        } else {
            "/v1/nodes?set=${URLEncoder.encode(normalized, "UTF-8")}"
        }
        val response = request(baseUrl, path, "GET", accessToken = accessToken, body = null)
            ?: return Pair(null, emptyList())
        // Without a "nodes" array, the default id is still returned; an empty default_node_id maps
        // to null.
        val nodesArr = response.optJSONArray("nodes") ?: return Pair(response.optString("default_node_id").ifEmpty { null }, emptyList())
        val nodes = mutableListOf<NodeInfo>()
        for (i in 0 until nodesArr.length()) {
            val n = nodesArr.getJSONObject(i)
            // Absent fields become empty strings, and an absent priority_score becomes 0.0.
            nodes.add(NodeInfo(
                id = n.optString("id"),
                label = n.optString("label"),
                countryCode = n.optString("country_code"),
                tier = n.optString("tier"),
                priorityScore = n.optDouble("priority_score", 0.0)
            ))
        }
        return Pair(response.optString("default_node_id").ifEmpty { null }, nodes)
    }

    /** The newest Android release: `{version_code, version_name, url}`. */
    fun latestRelease(baseUrl: String): JSONObject =
        request(baseUrl, "/v1/app/android/latest", "GET", accessToken = null, body = null)
            ?: throw ApiException("EMPTY", 0, "empty release response")

    /**
     * A null or missing refresh_expires_in yields null, while a missing expires_in yields 0. A
     * missing access_token or refresh_token throws.
     */
    private fun parseSession(s: JSONObject) = AuthSession(
        accessToken = s.getString("access_token"),
        refreshToken = s.getString("refresh_token"),
        expiresIn = s.optLong("expires_in", 0L),
        refreshExpiresIn = s.takeIf { !it.isNull("refresh_expires_in") }?.optLong("refresh_expires_in"),
    )

    /**
     * Issues one request through the bundled core and returns the decoded JSON body of a 2xx
     * response (or null for an empty/204 body). A non-2xx status maps to [ApiException]
     * carrying the backend's code.
     */
    private fun request(
        baseUrl: String,
        path: String,
        method: String,
        accessToken: String?,
        body: JSONObject?,
    ): JSONObject? {
        // The headers object is placed in the envelope before Content-Type may be added. This
        // works because org.json stores the object itself, and the envelope is only serialised
        // later.
        val headers = JSONObject().put("Accept", "application/json")
        if (accessToken != null) headers.put("Authorization", "Bearer $accessToken")
        val envelope = JSONObject()
            .put("method", method)
            .put("url", baseUrl.trimEnd('/') + path)
            .put("header", headers)
            .put("timeoutMs", 30000)
        if (body != null) {
            headers.put("Content-Type", "application/json")
            envelope.put("body", body.toString())
        }
        // Any failure inside the core, or an unparseable reply, becomes an IOException and never
        // an ApiException.
        val reply = try {
            Mobile.setBackendOrigin(baseUrl)
            JSONObject(Mobile.httpRequest(envelope.toString()))
        } catch (e: Exception) {
            throw IOException("backend request failed: ${e.message}", e)
        }
        // A non-empty "error" from the core means the transport failed, so no status is inspected.
        reply.optString("error").ifEmpty { null }?.let { throw IOException(it) }
        // A missing status reads as 0, which falls outside 200..299 and gives code "HTTP_0".
        val status = reply.optInt("status", 0)
        val text = reply.optString("body")
        if (status !in 200..299) throw toApiException(status, text)
        // Callers that require a body turn this null into an "EMPTY" ApiException.
        if (status == 204 || text.isBlank()) return null
        return JSONObject(text)
    }

    private fun toApiException(status: Int, text: String): ApiException {
        // If the body is not JSON or has no "error" object, err is null. A bare 401 then gets code
        // "HTTP_401", which isAuthError treats as recoverable.
        val err = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull()
        val code = err?.optString("code")?.ifEmpty { null } ?: "HTTP_$status"
        val message = err?.optString("message")?.ifEmpty { null }
        return ApiException(code, status, message ?: "请求失败 ($status)")
    }
}
