/*
 * Runnable merchant flow driven by system properties. pg.response supplies a ready PG reply;
 * otherwise pg.request is posted to pg.url, or to a local PgApiStub when no url is set. If a UPI
 * app is started, the test answers for it with upi.response, or cancels when that is unset. It
 * then prints either the page loaded or the result sent back. launch and installUpiApp, defined
 * here, are shared with B2bPgActivityTest.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The README's example: a merchant app starts B2bPgActivity, and plays the UPI app.
@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    @Test
    fun pay() {
        val request = System.getProperty("pg.request")
        val response = System.getProperty("pg.response")
        // Installs the UPI app named in the reply, or in the request when there is no reply, so
        // the intent can resolve; when neither names one, nothing is installed.
        Regex("\"targetPackageName\":\"([^\"]+)").find(response ?: request.orEmpty())?.let { installUpiApp(it.groupValues[1]) }
        val activity = (if (response != null) launch("B2B_PG_Response" to response)
        else launch("B2B_PG_Url" to (System.getProperty("pg.url") ?: PgApiStub.start()), "B2B_PG_Request" to request)).get()
        shadowOf(activity).nextStartedActivityForResult?.let {
            println("UPI app ${it.intent.`package`} started with ${it.intent.data}")
            val upiResponse = System.getProperty("upi.response")
            // An unset upi.response stands for the user backing out, and the response extra is
            // then null.
            val resultCode = if (upiResponse == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(it.intent, resultCode, Intent().putExtra("response", upiResponse))
        }
        // A fragment in the manager means the flow went to a web page instead of finishing.
        val page = activity.supportFragmentManager.fragments.firstOrNull()?.view as WebView?
        println(if (page != null) "web view loaded: ${shadowOf(page).lastLoadedUrl}" else "result: ${shadowOf(activity).resultCode} ${shadowOf(activity).resultIntent?.extras}")
    }
}

// Registers an app in the package that opens upi: links, as a UPI app does.
fun installUpiApp(packageName: String) {
    val component = ComponentName(packageName, "$packageName.Pay")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
        // addActivityIfNotPresent lets repeated calls within one test register the activity only
        // once.
        addActivityIfNotPresent(component)
        // The filter matches ACTION_VIEW intents with the upi scheme in the default category, so
        // an implicit upi link resolves to this package.
        addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
    }
}

// Starts the activity and runs the main looper until it finishes or hands off to the UPI app or the page.
fun launch(vararg extras: Pair<String, String?>) = Robolectric.buildActivity(B2bPgActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
).setup().also {
    val activity = it.get()
    // Polls up to 1000 times at 10 ms each, about ten seconds, because the API call runs off the
    // main thread and its result arrives only through the looper.
    for (i in 1..1000) {
        // Stops once the activity finishes, has started another activity, or shows a fragment.
        if (activity.isFinishing || shadowOf(activity).peekNextStartedActivity() != null || activity.supportFragmentManager.fragments.any()) break
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
