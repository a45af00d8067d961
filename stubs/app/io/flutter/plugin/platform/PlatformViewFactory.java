// Stand-in for the Flutter engine's PlatformViewFactory (host program, not served).
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    /**
     * Here args come as Dart sent them; in Flutter they are decoded with the codec given to the
     * factory's constructor.
     */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
