/* Stand-in for React Native's MapBuilder (see com/facebook/react/React.kt). */
package com.facebook.react.common

object MapBuilder {
    fun <K, V> of(key: K, value: V) = mapOf(key to value)
    fun <K, V> builder() = Builder<K, V>()

    class Builder<K, V> : HashMap<K, V>() {
        fun build(): Map<K, V> = this
    }
}
