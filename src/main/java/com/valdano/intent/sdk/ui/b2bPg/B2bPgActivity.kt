/*
 * Runs a UPI payment step and returns its outcome to the caller as an activity result. onCreate
 * either hands a payment response (from the intent or saved state) to the view model or starts a
 * fetch on the IO dispatcher, then observes the view model's event and progress LiveData. Each
 * ApiResultEvent ends in one of four ways: an error finish, launching the target UPI app through
 * resultLauncher, treating collect as done, or loading a checked URL in a WebViewFragment. The UPI
 * app's reply and every other ending become an ExitEvent or error that finishes through
 * finishWithResult, while the launch flag and response are saved so recreation neither relaunches
 * nor refetches.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import f.AnalyticsService
import f.ObjectFactory
import f.ServiceLocator
import fb.R
import g.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import l.AnalyticsEvent
import l.UpiResponse
import s.ApiErrorResult
import s.ApiResultEvent
import s.B2bPgEvent
import s.CollectHandled
import s.ExitEvent
import s.LaunchIntentResult
import s.OpenWebViewResult
import s.ParseErrorResult
import w.B2bPgBaseViewModel
import w.B2bPgV2ViewModel
import w.B2bPgViewModelFactory
import x.BaseActivity
import y.WebViewFragment
import java.net.URL
import java.util.Locale

class B2bPgActivity : BaseActivity() {

    /**
     * Set in onCreate from ViewModelProvider, so a configuration change hands back the same
     * retained view model and its LiveData.
     */
    lateinit var b2BPgBaseViewModel: B2bPgBaseViewModel

    /**
     * Becomes true once the UPI app is launched and is restored from saved state, so a
     * LaunchIntentResult that LiveData delivers again to a recreated activity does not start the
     * app a second time.
     */
    var deeplinkLaunched: Boolean = false

    /**
     * Registered while the activity is being constructed, because registerForActivityResult must
     * be called before the activity reaches STARTED.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onUpiResult(it) }

    private fun onUpiResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val data = result.data
        // RESULT_CANCELED is what the UPI app returns when the user backs out.
        val isUserCancelled = resultCode == RESULT_CANCELED
        // A reply that cannot be parsed yields null, not the string "null".
        var upiResponse = UpiResponse.parse(data)?.toString()
        // The FAILED mapping is used only when the user backed out and nothing parsed; for
        // example, RESULT_OK with unparseable data still sends a null response.
        if (isUserCancelled && upiResponse == null) {
            upiResponse = b2BPgBaseViewModel.objectFactory.upiResultCodeMapping("FAILED")?.text()
        }
        val targetPackageName = b2BPgBaseViewModel.targetPackageName

        val params = mapOf(
            "response" to upiResponse,
            "isUserCancelled" to isUserCancelled,
            "targetPackageName" to targetPackageName
        )

        sendEvent("B2B_PG_UPI_APP_RETURNED_RESULT", params)

        // This goes through onEvent's ExitEvent branch, which finishes with RESULT_CANCELED when
        // isUserCancelled is true.
        b2BPgBaseViewModel.eventLiveData.value = ExitEvent(upiResponse, isUserCancelled, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider with this factory returns the retained B2bPgV2ViewModel; the cast at
        // the fetch branch relies on this concrete type.
        if (!::b2BPgBaseViewModel.isInitialized) {
            val factory = B2bPgViewModelFactory(objectFactory(), intent.extras)
            b2BPgBaseViewModel = ViewModelProvider(this, factory)[B2bPgV2ViewModel::class.java]
        }
        var pgResponse = intent.getStringExtra("B2B_PG_Response")
        // Saved state overrides the intent extra; getString falls back to the intent value because
        // onSaveInstanceState stores the key only when non-blank.
        savedInstanceState?.let { bundle ->
            deeplinkLaunched = bundle.getBoolean("deeplink_launched", false)
            pgResponse = bundle.getString("B2B_PG_Response", pgResponse)
        }

        // postValue is delivered to the progress observer registered below, so the spinner shows
        // once the activity starts.
        b2BPgBaseViewModel.progressLiveData.postValue(true)

        b2BPgBaseViewModel.pgResponse = pgResponse
        // A null or blank response starts a network fetch; any other value is handed to
        // handlePayResponse without a call.
        if (pgResponse.isNullOrBlank()) {
            Logger.info("PgBaseVm", "starting PG API call")
            val vm: B2bPgV2ViewModel = b2BPgBaseViewModel as B2bPgV2ViewModel
            sendEvent("B2B_PG_API_CALL_STARTED")
            vm.coroutineScope.launch(Dispatchers.IO) {
                vm.fetchPgResponse()
            }
        } else {
            Logger.info("PgBaseVm", "PAY API response detected, not making API call")
            b2BPgBaseViewModel.handlePayResponse(pgResponse)
        }

        // Observers are attached after the work starts; LiveData still delivers the latest value
        // once the activity is started, so events set earlier are not lost.
        b2BPgBaseViewModel.eventLiveData.observe(this, this::onEvent)
        b2BPgBaseViewModel.progressLiveData.observe(this, this::onProgressChanged)
    }

    private fun isValidUrl(openUrl: String?): Boolean {
        val result =
            !openUrl.isNullOrEmpty() && openUrl.lowercase(Locale.ROOT)
                .startsWith("https://") &&
                    URL(openUrl).host.endsWith(".valdano.com") &&
                    !openUrl.lowercase(Locale.ROOT)
                        .contains("javascript")

        Logger.debug(LOG_TAG, "$openUrl url validity result : $result")
        return result
    }

    /**
     * A null value leaves the progress bar as it is.
     */
    private fun onProgressChanged(visible: Boolean?) {
        visible?.let {
            findViewById<View>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun onEvent(event: B2bPgEvent) {
        when (event) {
            is ApiResultEvent -> {
                val res = event.result
                Logger.info(LOG_TAG, "handling api response: $res")
                when (res) {
                    is ApiErrorResult -> finishWithError(
                        "ERROR_B2B_API_RETURNED_ERROR",
                        res.message
                    )

                    is ParseErrorResult -> finishWithError(
                        "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE",
                        res.raw
                    )

                    is LaunchIntentResult -> {
                        val uri = Uri.parse(res.intentUri)
                        val targetPackageName = res.targetPackageName
                        if (targetPackageName.isNullOrBlank()) {
                            // finishWithError marks the activity finishing, so the isFinishing
                            // check below stops the launch on this path.
                            b2BPgBaseViewModel.logFailure(uri?.toString(), targetPackageName, "TARGET_APP_PACKAGE_NAME_NULL")
                            Logger.info(LOG_TAG, "Target app package name is null")
                            finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                        } else if (deeplinkLaunched) {
                            Logger.info(LOG_TAG, "app intent was already launched")
                            return
                        }
                        // The implicit VIEW intent is restricted to the target package, so only
                        // that app can handle the deeplink.
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage(targetPackageName)
                        if (isFinishing) {
                            Logger.info(LOG_TAG, "activity is finishing, cannot launch intent")
                            return
                        }

                        // A null result means no activity in the target package handles this URI;
                        // the caller then gets ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME.
                        if (intent.resolveActivity(packageManager) != null) {
                            sendEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS", mapOf(
                                "intentUri" to uri?.toString(),
                                "targetPackageName" to targetPackageName,
                                "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                            ))
                            Logger.info(LOG_TAG, "starting app ${targetPackageName}")
                            resultLauncher.launch(intent)
                            // Set only after a launch, so a failed resolve leaves the flag false.
                            deeplinkLaunched = true
                        } else {
                            Logger.info(LOG_TAG, "${targetPackageName} cannot resolve intent")
                            b2BPgBaseViewModel.logFailure(uri?.toString(), targetPackageName, "INTENT_RESOLVE_ACTIVITY_NULL")
                            finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
                        }
                        return
                    }

                    CollectHandled -> {
                        sendEvent("B2B_PG_HANDLE_COLLECT")
                        // Posting an ExitEvent with "OK" and no cancellation finishes with
                        // RESULT_OK.
                        b2BPgBaseViewModel.eventLiveData.value = ExitEvent("OK", false, null)
                    }

                    is OpenWebViewResult -> {
                        val url = res.url
                        val payPageContext = res.payPageContext
                        sendEvent("B2B_PG_WEBVIEW_OPENING_STARTED", mapOf(
                            "url" to url,
                            "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                        ))
                        // Blank or invalid URLs finish with an error that carries the URL as
                        // key_error_result.
                        if (url.isBlank() || !isValidUrl(url)) {
                            finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
                        } else {
                            Logger.info(LOG_TAG, "opening in wv")

                            // The spinner is hidden directly here rather than through
                            // progressLiveData.
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            // The context goes into the same object factory that is passed to the
                            // new fragment, before the fragment is created.
                            objectFactory().store("payPageContext", payPageContext)
                            // replace swaps out any fragment already in the container, so only one
                            // WebViewFragment is shown there.
                            supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.fragmentContainer,
                                     WebViewFragment.newInstance(url, objectFactory())
                                ).commit()
                        }
                    }
                }
            }

            is ExitEvent -> {
                val result = event.txnResult
                val wasCancelled = event.wasCancelled
                val extras = event.extras

                val intent = Intent()
                intent.putExtra("key_txn_result", result)
                if (extras != null) {
                    intent.putExtras(extras)
                }
                Logger.info(LOG_TAG, "exiting, was cancelled = $wasCancelled, key_txn_result = $result")
                // Only an explicit true gives RESULT_CANCELED; false or null give RESULT_OK.
                if (true == wasCancelled) {
                    finishWithResult(RESULT_CANCELED, intent)
                } else {
                    finishWithResult(RESULT_OK, intent)
                }
            }
        }
    }

    /**
     * Every exit path ends here, so the merchant-result analytics event is sent before setResult
     * and finish.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        sendEvent("B2B_PG_MERCHANT_RESULT_SENT", mapOf(
            "resultCode" to resultCode.toString(),
            "intentExtras" to (intent.extras?.toString() ?: "")
        ))
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Errors are always returned as RESULT_CANCELED, with key_error_code always set and
     * key_error_result only when a detail is given.
     */
    fun finishWithError(errorCode: String, errorResult: String? = null) {
        val intent = Intent()
        intent.putExtra("key_error_code", errorCode)
        if (errorResult != null) {
            intent.putExtra("key_error_result", errorResult)
        }
        finishWithResult(RESULT_CANCELED, intent)
    }

    // Analytics failures are logged and never interrupt the payment flow.
    private fun sendEvent(eventName: String, params: Map<String, Any?>? = null) {
        try {
            // The analytics service is fetched on each call, so a lookup failure only drops this
            // one event.
            val analyticsService = ServiceLocator.getInstance().get(AnalyticsService::class.java)
            val analyticsEvent: AnalyticsEvent = analyticsService.createEvent(eventName)
            params?.forEach { (key, value) -> analyticsEvent.put(key, value) }
            analyticsService.send(analyticsEvent)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this the flag would reset to false after recreation, and a LaunchIntentResult
        // delivered again would reopen the UPI app.
        outState.putBoolean("deeplink_launched", deeplinkLaunched)
        val pgResponse = b2BPgBaseViewModel.pgResponse
        // Only a non-blank response is saved, so onCreate handles it directly instead of fetching
        // again.
        if (pgResponse.isNullOrBlank().not()) {
            outState.putString("B2B_PG_Response", pgResponse)
        }
    }

    companion object {
        private const val LOG_TAG = "PgActivity"
    }
}
