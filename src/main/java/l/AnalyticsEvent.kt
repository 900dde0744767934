/*
 * A named event whose properties keep insertion order; putting a key again replaces its value in
 * place, and null values are kept.
 */
package l

class AnalyticsEvent(val name: String) {
    val values = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        values[key] = value
    }
}
