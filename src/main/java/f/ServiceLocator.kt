/*
 * Builds one instance per class lazily through its no-argument constructor and returns that same
 * instance on every later call.
 */
package f

object ServiceLocator {
    private val services = HashMap<Class<*>, Any>()

    fun getInstance() = this

    /**
     * Synchronized, so two threads asking first for the same class still get a single instance; a
     * class without a no-argument constructor makes newInstance throw.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> get(type: Class<T>) = services.getOrPut(type) { type.getDeclaredConstructor().newInstance() } as T
}
