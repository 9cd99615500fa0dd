// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler and hands a
// call sent on that channel to it, as the engine does for calls from the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call on [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls reach the handler as objects, unencoded; Flutter's messenger carries encoded
        // bytes.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
