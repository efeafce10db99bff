/*
 * The start: runs the app in its host (Robolectric, see Host) and plays a script of host lines,
 * printing what the app does. Named so that a plain `mvn test` leaves it out:
 *
 *   mvn -q test -Dtest=AppHost -Dscript=FILE [-Dcalrino.backend=http://127.0.0.1:8787]
 *
 * Lines (# starts a comment):
 *   call <Plugin>.<method> [json]     listen <Plugin> <event>      pref <key> <value>
 *   setting secure|global <name> <value>   consent grant|deny|silent   foreign-vpn on|off
 *   wait <ms>   timezone <zone>   always-on   revoke   tap <action title>   back [handled]
 *   insets <top> <bottom> <ime> [density]   resume
 * A call line plays the host's part until the call's first answer, at most 3 s (a call that
 * stays open on purpose, such as a parked openVpnSettings, goes on after that).
 */
package host

import android.provider.Settings

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val script = System.getProperty("script") ?: error("name the script with -Dscript=FILE")
        val host = Host().start()
        for (line in File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            play(host, line)
        }
        // Time for the tunnel's first state poll and late answers before the host stops.
        host.pass(2000)
    }

    private fun play(host: Host, line: String) {
        val words = line.split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        val args = rest.split(Regex("\\s+"))
        when (words[0]) {
            "call" -> {
                val target = rest.substringBefore(' ')
                host.settle(host.call(target.substringBefore('.'), target.substringAfter('.'), rest.substringAfter(' ', "{}")), CALL_BOUND_MS)
            }
            "listen" -> host.listen(args[0], args[1])
            "pref" -> host.pref(args[0], rest.substringAfter(' ', ""))
            "setting" -> {
                val cr = host.app.contentResolver
                val value = rest.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }
                if (args[0] == "global") Settings.Global.putString(cr, args[1], value) else Settings.Secure.putString(cr, args[1], value)
            }
            "consent" -> host.consent(args[0])
            "foreign-vpn" -> host.foreignVpn(args[0] == "on")
            "wait" -> host.pass(args[0].toLong())
            "timezone" -> host.timezone(args[0])
            "always-on" -> host.alwaysOn()
            "revoke" -> host.revoke()
            "tap" -> host.tap(rest)
            "back" -> host.back(args[0] == "handled")
            "insets" -> host.insets(args[0].toInt(), args[1].toInt(), args[2].toInt(), args.getOrNull(3)?.toFloat() ?: host.activity.resources.displayMetrics.density)
            "resume" -> host.resume()
            else -> error("unknown host line: $line")
        }
        host.pump()
    }

    companion object {
        private const val CALL_BOUND_MS = 3_000L
    }
}
