// Stand-in for the Flutter engine's PluginRegistry (host program, not served).
package io.flutter.embedding.engine.plugins;

/**
 * Flutter's PluginRegistry also offers has, get and remove by plugin class.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
