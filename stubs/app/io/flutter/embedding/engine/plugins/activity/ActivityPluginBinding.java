// Stand-in for the Flutter engine's ActivityPluginBinding (host program, not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also has getLifecycle and activity result and permission listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
