// Stand-in for the Flutter engine's PlatformViewRegistry (host program, not served).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when a factory is already registered for viewType. */
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
