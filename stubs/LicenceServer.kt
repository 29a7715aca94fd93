// Stand-in for the licence server (license.example/redeem.php). It holds no codes and always
// refuses: every redeem or move request gets reason not_found, a body with no code bad_input.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

object LicenceServer : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val code = StubServer.body(ex).optString("code")
        StubServer.reply(ex, StubServer.refusal(if (code.isEmpty()) "bad_input" else "not_found"))
    }
}
