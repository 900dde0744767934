/*
 * Sealed hierarchies for what the payment view models post: ApiResultEvent wraps one parsed API
 * outcome, and ExitEvent carries the final transaction result with its cancel flag. Because the
 * types are sealed, a when over them can cover every case without an else branch.
 */
package s

import android.os.Bundle

sealed class B2bPgEvent

data class ApiResultEvent(val result: ApiResult) : B2bPgEvent()

data class ExitEvent(val txnResult: String?, val wasCancelled: Boolean?, val extras: Bundle?) : B2bPgEvent()

sealed class ApiResult

data class ApiErrorResult(val message: String?) : ApiResult()

data class ParseErrorResult(val raw: String?) : ApiResult()

data class LaunchIntentResult(val intentUri: String, val targetPackageName: String?) : ApiResult()

data object CollectHandled : ApiResult()

data class OpenWebViewResult(val url: String, val payPageContext: String?) : ApiResult()
