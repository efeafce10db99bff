/*
 * Describes one backend node; missing response fields arrive as empty strings.
 */
package app.calrino.android.net

data class NodeInfo(
    val id: String,
    val label: String,
    val countryCode: String,
    val tier: String,
    val priorityScore: Double = 0.0,
)
