/*
 * Forwards each line it is given to hostLogI, reaching logcat and the core's log.
 */
package app.calrino.android.vpn

internal object DeviceLogger : (String) -> Unit {
    override fun invoke(line: String) {
        hostLogI(line)
    }
}
