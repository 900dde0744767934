// Stand-in for the PG API, which can't be had here: a local HTTP server that answers a POSTed
// payment request with the PG response it computes from the request.
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress

object PgApiStub {
    // Starts on a free local port and gives the address to post to.
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val answer = answer(runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrElse { JSONObject() })
            val body = answer.toString().toByteArray()
            exchange.sendResponseHeaders(if (answer.getBoolean("success")) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://${server.address.hostString}:${server.address.port}/pay"
    }

    private fun answer(request: JSONObject): JSONObject {
        val mode = request.optString("mode")
        val amount = request.optLong("amount")
        val id = request.optString("merchantTransactionId")
        val data = JSONObject().put("type", mode)
        when {
            amount <= 0 -> return failure("amount must be above 0 paise")
            mode == "INTENT" -> data.put("targetPackageName", request.optString("targetPackageName"))
                .put("intentUri", "upi://pay?pa=merchant@pg&am=${BigDecimal.valueOf(amount, 2)}&tr=$id")
            mode == "WEBVIEW" -> data.put("url", "https://pay.valdano.com/pay/$id").put("payPageContext", "merchantTransactionId=$id&amount=$amount")
            mode != "COLLECT" -> return failure("unknown mode: $mode")
        }
        return JSONObject().put("success", true).put("data", data)
    }

    private fun failure(message: String) = JSONObject().put("success", false).put("message", message)
}
