// Replacement for the sibling library's configuration service base: typed, range-checked values from the CorDapp config.
package com.r3.dr.common.services

import net.corda.core.node.AppServiceHub
import net.corda.core.serialization.SingletonSerializeAsToken
import java.time.Duration

/**
 * Base of a CorDapp service that reads its settings from the CorDapp config.
 */
abstract class AbstractConfigurationService(private val appServiceHub: AppServiceHub) : SingletonSerializeAsToken() {

    /**
     * Returns the value of [key] in the CorDapp config, read anew on every call, or [default] when the key is absent.
     * The value is read as the type of [default]: an Int, a Long, or a Duration in its ISO-8601 form.
     *
     * @throws IllegalArgumentException naming the key and the value when [predicate] rejects the value.
     */
    fun <T : Any> getPropertyValueOrThrowException(key: String, default: T, predicate: (T) -> Boolean): T {
        val config = appServiceHub.appContext.config
        @Suppress("UNCHECKED_CAST")
        val value = if (!config.hasPath(key)) default else when (default) {
            is Int -> config.getInt(key)
            is Long -> config.getLong(key)
            is Duration -> Duration.parse(config.getString(key))
            else -> throw IllegalArgumentException("The type of the property $key is not supported")
        } as T
        require(predicate(value)) { "The value $value of the property $key is out of its allowed range" }
        return value
    }
}
