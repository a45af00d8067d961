// Stand-in for the GL device (not rebuilt): a Robolectric shadow of GLSurfaceView with no GL
// thread. Its renderer runs on the main thread: once the view is attached and laid out, the surface
// is created and changed to the view's size and a frame is drawn; each requestRender() draws one.
package com.bribevel.sketches.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewNoThread extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView realView;

    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceReady;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean inRealOnAttachedToWindow;
    private final View.OnLayoutChangeListener layoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateSurface();

    // GL calls do nothing and answer zero
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> defaultValue(method.getReturnType()));

    private static final EGLConfig EGL_CONFIG = new EGLConfig() {};

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Real GLSurfaceView rejects a mode other than RENDERMODE_WHEN_DIRTY or
        // RENDERMODE_CONTINUOUSLY with IllegalArgumentException and redraws continuously in the
        // latter; this stub stores any int and never redraws on its own.
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        // Unlike GLSurfaceView, which sets a request that is drawn later on its GL thread, this
        // draws synchronously on the caller's thread, and a request made before the surface is
        // ready is dropped rather than kept.
        if (surfaceReady) {
            renderer.onDrawFrame(GL);
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        // Real GLSurfaceView throws IllegalArgumentException for a null runnable and posts it to
        // the GL thread; here it runs at once on the caller's thread.
        r.run();
    }

    @Implementation
    protected void onAttachedToWindow() {
        if (inRealOnAttachedToWindow) {
            // the real one calls super (SurfaceView), which Robolectric routes back here
            super.onAttachedToWindow();
            return;
        }
        inRealOnAttachedToWindow = true;
        try {
            reflector(GLSurfaceViewReflector.class, realView).onAttachedToWindow();
        } finally {
            inRealOnAttachedToWindow = false;
        }
        realView.addOnLayoutChangeListener(layoutListener);
        updateSurface();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        realView.removeOnLayoutChangeListener(layoutListener);
        surfaceReady = false;
        reflector(GLSurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    private void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (renderer == null || width == 0 || height == 0
                || (surfaceReady && width == surfaceWidth && height == surfaceHeight)) {
            return;
        }
        if (!surfaceReady) {
            surfaceReady = true;
            renderer.onSurfaceCreated(GL, EGL_CONFIG);
        }
        surfaceWidth = width;
        surfaceHeight = height;
        renderer.onSurfaceChanged(GL, width, height);
        renderer.onDrawFrame(GL);
    }

    // The real SurfaceHolder.Callback methods forward to the GL thread, which is not there.
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {}

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindow();
    }
}
