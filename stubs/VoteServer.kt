// Replacement for the vote server (vote.example/vote.php). The options, done and soon lists and
// show_from come from stubs/vote.json; it records one vote per device, counts them and keeps ideas.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object VoteServer : HttpHandler {
    private val data = JSONObject(File("stubs/vote.json").readText())

    /** Devices that entered a code. The licence stand-in grants none, so only a test adds one. */
    val mayVote: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Device -> the key of its vote; a new vote replaces the old. */
    val votes = ConcurrentHashMap<String, String>()
    val ideas: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod == "GET") {
            val device = (ex.requestURI.rawQuery ?: "").split("&")
                .firstOrNull { it.startsWith("device=") }?.let { URLDecoder.decode(it.substring(7), "UTF-8") } ?: ""
            return StubServer.reply(ex, state(device))
        }
        val j = StubServer.body(ex)
        val device = j.optString("device")
        val keys = options().map { it.getString("key") }
        StubServer.reply(ex, when {
            device !in mayVote -> StubServer.refusal("no_code")
            j.has("opt") && j.optString("opt") in keys -> { votes[device] = j.getString("opt"); state(device) }
            j.has("idea") -> { ideas.add(j.optString("idea")); state(device) }
            else -> StubServer.refusal("bad_input")
        })
    }

    private fun options() = data.getJSONArray("options").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The whole state that the vote screen draws, for [device]. */
    private fun state(device: String): JSONObject {
        val total = votes.size
        val showFrom = data.getInt("show_from")
        val showCounts = total >= showFrom
        val options = JSONArray()
        for (o in options()) {
            val shown = JSONObject(o.toString())
            if (showCounts) shown.put("percent", votes.values.count { it == o.getString("key") } * 100 / total)
            options.put(shown)
        }
        return JSONObject().put("ok", true)
            .put("may_vote", device in mayVote).put("mine", votes[device] ?: "")
            .put("total", total).put("show_counts", showCounts).put("show_from", showFrom)
            .put("options", options).put("done", data.getJSONArray("done")).put("soon", data.getJSONArray("soon"))
    }
}
