/*
 * Shared base for the payment view models. handlePayResponse turns one PG API reply into a single
 * ApiResult and posts it as an event for the screen, and logFailure reports a failed app launch to
 * analytics. The fields live on the view model, so they survive activity recreation together with
 * it.
 */
package w

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import f.AnalyticsService
import f.ObjectFactory
import f.ServiceLocator
import org.json.JSONObject
import s.ApiErrorResult
import s.ApiResultEvent
import s.B2bPgEvent
import s.CollectHandled
import s.LaunchIntentResult
import s.OpenWebViewResult
import s.ParseErrorResult

abstract class B2bPgBaseViewModel(val objectFactory: ObjectFactory) : ViewModel() {
    /**
     * Set from the last INTENT result; it is an empty string when the reply has no
     * targetPackageName, because optString defaults to that.
     */
    var targetPackageName: String? = null
    var pgResponse: String? = null
    /**
     * postValue delivers on the main thread, and when several values are posted before delivery,
     * observers see only the last one.
     */
    val eventLiveData = MutableLiveData<B2bPgEvent>()
    val progressLiveData = MutableLiveData<Boolean>()

    // Runs on the main thread or on the API call's, hence postValue.
    fun handlePayResponse(response: String?) {
        val result = try {
            val json = JSONObject(response)
            val data = json.optJSONObject("data")
            // Only a JSON boolean counts here. {"success":false,"message":"bad"} gives
            // ApiErrorResult("bad"), while the string "false" fails the next check and gives
            // ParseErrorResult.
            if (json.opt("success") == false) ApiErrorResult(json.optString("message", null))
            else if (json.opt("success") != true || data == null) ParseErrorResult(response)
            else when (data.optString("type")) {
                "INTENT" -> LaunchIntentResult(data.getString("intentUri"), data.optString("targetPackageName"))
                "WEBVIEW" -> OpenWebViewResult(data.getString("url"), data.optString("payPageContext", null))
                "COLLECT" -> CollectHandled
                else -> ParseErrorResult(response)
            }
        } catch (e: Exception) {
            // Bad JSON and a null response both end here, with the raw text kept for the error.
            ParseErrorResult(response)
        }
        if (result is LaunchIntentResult) targetPackageName = result.targetPackageName
        eventLiveData.postValue(ApiResultEvent(result))
    }

    /**
     * runCatching stops any failure in building or sending the event from reaching the caller,
     * which gets it back as a Result.
     */
    fun logFailure(uri: String?, targetPackageName: String?, reason: String) = runCatching {
        val analyticsService = ServiceLocator.getInstance().get(AnalyticsService::class.java)
        val event = analyticsService.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
        mapOf("intentUri" to uri, "targetPackageName" to targetPackageName, "reason" to reason).forEach(event::put)
        analyticsService.send(event)
    }
}
