// Stand-in for Flutter's MethodCall: a method name and its arguments, as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}
