// Stand-in for the Flutter engine's FlutterFragmentActivity (host program, not served): creates
// the engine, gives platform views a plain container, lets the app configure the engine, then
// attaches the plugins; onDestroy detaches them and disposes the platform views.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        flutterEngine = new FlutterEngine();
        flutterEngine.getPlatformViewsController().attach(this, container, flutterEngine.getDartExecutor());
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    /**
     * Empty here, so only a subclass adds plugins; Flutter's FlutterFragmentActivity registers the
     * generated plugins in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
