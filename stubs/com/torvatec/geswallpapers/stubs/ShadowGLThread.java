/*
 * STAND-IN for GLSurfaceView's GL thread, which needs EGL and a GPU: a Robolectric shadow that runs
 * the renderer (libGDX's AndroidGraphics) on one thread of its own, drawing with StandInGL. A
 * surface change creates the GL surface once and resizes it, requestRender and onResume draw a
 * frame, queueEvent runs the event there; flush() waits for that thread and rethrows what failed
 * on it.
 */
package com.torvatec.geswallpapers.stubs;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowGLSurfaceView {
    /** The least time between two frames, as a display's refresh allows. */
    private static final long FRAME_MILLIS = 16;

    public final StandInGL gpu = new StandInGL();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread glThread = new Thread(runnable, "GLThread stand-in");
        glThread.setDaemon(true);
        return glThread;
    });
    private GLSurfaceView.Renderer renderer;
    private boolean created, hasSurface, paused, framePending;
    private long lastFrame;
    private volatile Throwable failure;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected int getRenderMode() {
        return GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        hasSurface = true;
        run(() -> {
            GL10 gl = (GL10) gpu.gl;
            if (!created) {
                ((AndroidGraphics) renderer).setGL20(gpu.gl);
                renderer.onSurfaceCreated(gl, null);
                created = true;
            }
            renderer.onSurfaceChanged(gl, width, height);
        });
        requestRender();
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Implementation
    protected synchronized void requestRender() {
        if (framePending || !hasSurface || paused || thread.isShutdown()) return;
        framePending = true;
        run(() -> {
            synchronized (this) {
                framePending = false;
                if (!hasSurface || paused) return;
            }
            long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            lastFrame = System.currentTimeMillis();
            renderer.onDrawFrame((GL10) gpu.gl);
        });
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        run(event::run);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        requestRender();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        flush();
        thread.shutdown();
    }

    /** Waits until everything handed to the GL thread so far has run; rethrows its failure. */
    public void flush() {
        if (!thread.isShutdown()) {
            try {
                thread.submit(() -> { }).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException("GL thread stand-in did not finish", e);
            }
        }
        if (failure != null) throw new IllegalStateException("failed on the GL thread", failure);
    }

    private interface GLTask {
        void run() throws Exception;
    }

    private synchronized void run(GLTask task) {
        if (thread.isShutdown()) return;
        thread.execute(() -> {
            if (failure != null) return;
            try {
                task.run();
            } catch (Throwable t) {
                failure = t;
            }
        });
    }
}
