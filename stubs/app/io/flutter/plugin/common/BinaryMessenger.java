// Stand-in for the Flutter engine's BinaryMessenger (host program, not served): messages stay in
// this process, as method calls, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Dart's calls on this channel go to the handler; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the app towards Dart. */
    void send(String channel, MethodCall call);
}
