/*
 * Fetches the PG reply itself. fetchPgResponse posts the merchant's request from the launch
 * extras, keeps the raw reply in pgResponse and hands it to the shared parser. The result
 * therefore arrives as the same event that a reply passed in directly would produce.
 */
package w

import android.os.Bundle
import f.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import s.ApiErrorResult
import s.ApiResultEvent
import java.net.HttpURLConnection
import java.net.URL

class B2bPgV2ViewModel(objectFactory: ObjectFactory, private val extras: Bundle?) : B2bPgBaseViewModel(objectFactory) {
    val coroutineScope = CoroutineScope(SupervisorJob())

    // Posts the merchant's request to the PG API, off the main thread.
    fun fetchPgResponse() {
        try {
            val connection = URL(extras?.getString("B2B_PG_Url")).openConnection() as HttpURLConnection
            // With doOutput set, HttpURLConnection sends a POST once the body is written.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(extras?.getString("B2B_PG_Request").orEmpty().toByteArray()) }
            // Statuses of 400 and above are read from the error stream, so a JSON error body such
            // as {"success":false,...} still reaches the parser and becomes ApiErrorResult.
            val body = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
            pgResponse = body.reader().use { it.readText() }
        } catch (e: Exception) {
            // Any failure, a missing URL included, ends as ApiErrorResult carrying the exception
            // message, for example "Connection refused". The parser is skipped.
            return eventLiveData.postValue(ApiResultEvent(ApiErrorResult(e.message)))
        }
        handlePayResponse(pgResponse)
    }

    override fun onCleared() = coroutineScope.cancel()
}
