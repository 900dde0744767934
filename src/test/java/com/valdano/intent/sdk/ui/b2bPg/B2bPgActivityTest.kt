/*
 * Robolectric tests that run B2bPgActivity end to end. Each test launches it with either a ready
 * PG reply or an API address plus a request, then runs the main looper. It then checks the result
 * code and extras returned to the merchant, the UPI app that was started, or the page that was
 * shown. installUpiApp registers a fake UPI app, and PgApiStub answers posted requests on a local
 * port.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import fb.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import y.WebViewFragment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {
    private val upi = """{"success":true,"data":{"type":"INTENT","intentUri":"upi://pay?am=1","targetPackageName":"com.upi"}}"""
    private val page = """{"success":true,"data":{"type":"WEBVIEW","url":"https://pay.valdano.com/1","payPageContext":"ctx"}}"""

    /**
     * Checks the activity's result code, then checks that each given key's extra in the result
     * intent equals the paired value, null included.
     */
    private fun assertResult(activity: B2bPgActivity, resultCode: Int, vararg extras: Pair<String, String?>) {
        assertEquals(resultCode, shadowOf(activity).resultCode)
        extras.forEach { assertEquals(it.second, shadowOf(activity).resultIntent.getStringExtra(it.first)) }
    }

    /**
     * Every error ends with RESULT_CANCELED, with the code under key_error_code and its detail
     * under key_error_result.
     */
    private fun assertError(errorCode: String, errorResult: String?, vararg extras: Pair<String, String>) =
        assertResult(launch(*extras).get(), RESULT_CANCELED, "key_error_code" to errorCode, "key_error_result" to errorResult)

    /**
     * Counts log lines whose message starts with the given text, so a prefix is enough.
     */
    private fun logged(message: String) = ShadowLog.getLogs().count { it.msg.startsWith(message) }

    @Test
    fun collectResponseEndsOk() {
        // A COLLECT reply needs no app and no page, so the activity finishes at once with OK and
        // logs the merchant result exactly once.
        assertResult(launch("B2B_PG_Response" to """{"success":true,"data":{"type":"COLLECT"}}""").get(), RESULT_OK, "key_txn_result" to "OK")
        assertEquals(1, logged("B2B_PG_MERCHANT_RESULT_SENT"))
    }

    @Test
    fun requestIsPostedToThePgApi() {
        installUpiApp("com.upi")
        val request = """{"mode":"INTENT","amount":12345,"merchantTransactionId":"T1","targetPackageName":"com.upi"}"""
        val activity = launch("B2B_PG_Url" to PgApiStub.start(), "B2B_PG_Request" to request).get()
        // 12345 paise becomes 123.45 in the UPI link, through BigDecimal with scale 2.
        assertEquals("upi://pay?pa=merchant@pg&am=123.45&tr=T1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun upiAppResultGoesBackToTheMerchant() {
        installUpiApp("com.upi")
        // Runs twice: an OK result with a response, then a cancel with no data, which must come
        // back as the FAILED text.
        for ((resultCode, response) in listOf(RESULT_OK to "Status=SUCCESS", RESULT_CANCELED to null)) {
            val activity = launch("B2B_PG_Response" to upi).get()
            // The UPI app must be started for a result and aimed at the package named in the
            // reply.
            val upiApp = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.upi", upiApp.intent.`package`)
            shadowOf(activity).receiveResult(upiApp.intent, resultCode, response?.let { Intent().putExtra("response", it) })
            assertResult(activity, resultCode, "key_txn_result" to (response ?: "txnId=&responseCode=&Status=FAILURE&txnRef="))
        }
    }

    @Test
    fun webPageShowsAndHandsBackItsResult() {
        val activity = launch("B2B_PG_Response" to page).get()
        val webView = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.view as WebView
        assertEquals("https://pay.valdano.com/1", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        val bridge = shadowOf(webView).getJavascriptInterface("B2bPg") as WebViewFragment
        assertEquals("ctx", bridge.getPayPageContext())
        bridge.onTransactionResult("Status=SUCCESS", false)
        // The bridge posts from another thread, so the looper has to run before the result is set.
        shadowOf(Looper.getMainLooper()).idle()
        assertResult(activity, RESULT_OK, "key_txn_result" to "Status=SUCCESS")
    }

    @Test
    fun errorsEndCancelledWithTheirCode() {
        val response = "B2B_PG_Response"
        assertError("ERROR_B2B_API_RETURNED_ERROR", "bad", response to """{"success":false,"message":"bad"}""")
        assertError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", "no json", response to "no json")
        // A blank package name gives the null-package error, while a valid reply whose app is not
        // installed gives the app-not-found error.
        assertError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", null, response to upi.replace("com.upi", " "))
        assertError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", null, response to upi)
        // Both a plain http address and another host are refused, with the url as the detail.
        for (url in listOf("http://pay.valdano.com/1", "https://pay.example.com/1")) {
            assertError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url, response to page.replace("https://pay.valdano.com/1", url))
        }
        // Binding port 0 and closing at once gives a port nothing listens on, so the POST fails
        // with a refused connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertError("ERROR_B2B_API_RETURNED_ERROR", "Connection refused", "B2B_PG_Url" to "http://localhost:$closedPort/")
    }

    @Test
    fun recreatedActivityNeitherCallsTheApiNorStartsTheAppAgain() {
        installUpiApp("com.upi")
        val controller = launch("B2B_PG_Url" to PgApiStub.start(), "B2B_PG_Request" to """{"mode":"INTENT","amount":1,"targetPackageName":"com.upi"}""")
        // Takes the started UPI app off the queue, so the later check sees only new starts.
        shadowOf(controller.get()).nextStartedActivity
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // The view model outlives recreation, so the API is called only once and the app is not
        // started a second time.
        assertEquals(1, logged("starting PG API call"))
    }
}
