// Stand-in for the Flutter engine's BinaryMessenger (v1 embedding), which no registry serves.
// No Dart runs here: the channels register by name, and a caller playing the Dart side delivers a
// method call or listens to an event channel by name through invokeMethod / listen / cancel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Delivers a call as Dart's invokeMethod would; a channel with no handler is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = methodHandlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Starts listening to an event channel as Dart's receiveBroadcastStream would. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler == null) {
            throw new IllegalArgumentException("No stream handler on " + channel);
        }
        handler.onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
