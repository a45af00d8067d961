// Stand-in for the Flutter engine's PlatformViewsController (host program, not served): Dart's
// "flutter/platform_views" calls create {id, viewType} and dispose {id} make the view with the
// registered factory and add it to the activity's container, or dispose and remove it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup container;

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    public void attach(Context context, ViewGroup container, BinaryMessenger messenger) {
        this.container = container;
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            int id = call.<Number>argument("id").intValue();
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
                if (factory == null || views.containsKey(id)) {
                    result.error("error", "can't create view " + id, null);
                    return;
                }
                PlatformView view = factory.create(context, id, call.argument("params"));
                views.put(id, view);
                // Added at the container's default size and place; Flutter's controller sizes and
                // offsets the view from Dart's width, height and position arguments.
                container.addView(view.getView());
                view.onFlutterViewAttached(container);
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                dispose(id);
                result.success(null);
            } else {
                // Flutter's controller also handles resize, offset, touch and other calls, which
                // get notImplemented here.
                result.notImplemented();
            }
        });
    }

    public void detach() {
        for (Integer id : new ArrayList<>(views.keySet())) {
            dispose(id);
        }
    }

    private void dispose(int id) {
        PlatformView view = views.remove(id);
        if (view != null) {
            view.onFlutterViewDetached();
            view.dispose();
            container.removeView(view.getView());
        }
    }
}
