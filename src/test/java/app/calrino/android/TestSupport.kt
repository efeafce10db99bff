package app.calrino.android

import android.content.Context

import app.calrino.android.net.AuthSession
import app.calrino.android.net.BackendApi

import host.Host

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

const val DEMO_EMAIL = "demo@calrino.test"
const val DEMO_PASSWORD = "demo-password"

private val backends = HashMap<String, String>()

/** Starts stubs/backend/Backend.java as a process on a free port and points the core stand-in at it. */
fun startBackend(accessLifetimeS: Long = 3600, data: String = "stubs/backend/data.json"): String {
    val url = backends.getOrPut("$accessLifetimeS $data") {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/backend/Backend.java", "0", data, "$accessLifetimeS").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }
    System.setProperty("calrino.backend", url)
    return url
}

fun login(): AuthSession = BackendApi.login(BuildConfig.BACKEND_URL, DEMO_EMAIL, DEMO_PASSWORD, "device-1", "test")

/** The page's user is signed in: the backend runs, and a login is stored as the web app's session. */
fun signIn(context: Context, accessLifetimeS: Long = 3600): AuthSession {
    startBackend(accessLifetimeS)
    return login().also { storeWebSession(context, it.accessToken, it.refreshToken) }
}

/** Stores the web app's session (Capacitor Preferences calrino.session) as the page does. */
fun storeWebSession(context: Context, access: String?, refresh: String?) {
    context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
        .putString("calrino.session", JSONObject().put("accessToken", access).put("refreshToken", refresh).toString())
        .commit()
}

/** What the host printed. */
class Lines : (String) -> Unit {
    val all = CopyOnWriteArrayList<String>()
    override fun invoke(line: String) {
        all += line
    }

    fun any(text: String) = all.any { text in it }
}

/** Lets time pass in the host until [cond] holds; false when [timeoutMs] passed first. */
fun Host.until(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) return false
        pass(50)
    }
    return true
}

fun JSONObject.resolved(): JSONObject = getJSONObject("resolve")

fun JSONObject.rejection(): String = getJSONObject("reject").getString("message")

/** A local HTTP server that answers every request with [status] and [body]; the core stand-in is pointed at it. */
class CannedServer {
    @Volatile var status = 200
    @Volatile var body = ""
    @Volatile var lastRequest = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            lastRequest = "${ex.requestMethod} ${ex.requestURI}"
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("calrino.backend", "http://127.0.0.1:${server.address.port}")
    }

    fun answer(status: Int, body: String = "") {
        this.status = status
        this.body = body
    }

    fun stop() = server.stop(0)
}

/** Whether the page got a stateChanged event in [state] (on [node], with a message starting [message]) in time. */
fun Host.reached(events: Host.Reply, state: String, node: String? = null, message: String? = null) = until(15_000) {
    events.answers.map { it.resolved() }.any {
        it.getString("state") == state && (node == null || it.getString("activeNodeId") == node) &&
            (message == null || it.getString("message").startsWith(message))
    }
}

/** The page provisions an access token and connects with [options]; true once the tunnel is up on [node]. */
fun Host.connectVpn(events: Host.Reply, options: String = """{"nodeId":"de-fra-1"}""", node: String = "de-fra-1"): Boolean {
    await("CalrinoVpn", "provision", """{"accessToken":"at_test"}""")
    return await("CalrinoVpn", "connect", options).has("resolve") && reached(events, "connected", node)
}
