/*
 * Process-wide holder for the app context, a key-value store that screens and the web page share,
 * and a lookup of UPI result codes by name.
 */
package f

import android.content.Context

object ObjectFactory {
    // The app's context; its packageName is the merchantAppId.
    var context: Context? = null
    /**
     * Null values are accepted, so get returns null both for a missing key and for a stored null.
     */
    private val values = HashMap<String, Any?>()

    fun store(key: String, value: Any?) {
        values[key] = value
    }

    fun get(key: String) = values[key]

    /**
     * Matches on the exact enum name: "FAILED" gives FAILED, and any other string gives null.
     */
    fun upiResultCodeMapping(code: String) = UpiResultCode.entries.find { it.name == code }
}

// What a UPI app answers for each result code.
enum class UpiResultCode(private val text: String) {
    FAILED("txnId=&responseCode=&Status=FAILURE&txnRef=");

    fun text() = text
}
