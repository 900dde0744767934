/*
 * Wraps the raw text a UPI app returns, and toString gives that text back unchanged.
 */
package l

import android.content.Intent

// What a UPI app returns: key=value pairs joined by '&' in the "response" extra.
class UpiResponse(private val response: String) {
    override fun toString() = response

    companion object {
        /**
         * Returns null when the intent is null or has no "response" string, as happens when the
         * UPI app returns no data.
         */
        fun parse(intent: Intent?): UpiResponse? = intent?.getStringExtra("response")?.let(::UpiResponse)
    }
}
