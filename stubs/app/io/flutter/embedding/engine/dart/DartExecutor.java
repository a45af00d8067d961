// Stand-in for the Flutter engine's DartExecutor (host program, not served): the in-process
// messenger between the app and the Dart side that tests and the start example play. Dart's calls
// go through call(); each call the app makes towards Dart is recorded and handed to onInvoke.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** channel and call of each invokeMethod towards Dart, in order */
    public final List<Map.Entry<String, MethodCall>> invocations = new CopyOnWriteArrayList<>();
    public volatile BiConsumer<String, MethodCall> onInvoke;

    /**
     * Returns the executor itself; Flutter's DartExecutor returns a separate messenger object that
     * wraps its messaging.
     */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        invocations.add(Map.entry(channel, call));
        BiConsumer<String, MethodCall> listener = onInvoke;
        if (listener != null) {
            listener.accept(channel, call);
        }
    }

    /** Dart's side: a channel with no handler answers notImplemented, a handler that throws an error. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // The message is e.toString() with no details; Flutter's MethodChannel sends the
            // exception's getMessage() together with its stack trace.
            result.error("error", e.toString(), null);
        }
    }
}
