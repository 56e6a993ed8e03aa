/*
 * REPLACEMENT of Android's javax.microedition.khronos.egl.EGLContext for tests on this machine,
 * which has no EGL: Robolectric leaves javax.* to the plain class path, where the original's EGL
 * reaches native code. getEGL() hands out an EGL10 that initialises, answers one config and
 * reports success, so that libGDX's checks pass; the GL thread stand-in does the drawing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGLConfig CONFIG = new EGLConfig() {
    };
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglChooseConfig":
                        if (args[2] != null) ((EGLConfig[]) args[2])[0] = CONFIG;
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = 8;
                        return true;
                    case "eglGetDisplay":
                        return EGL10.EGL_NO_DISPLAY;
                    case "eglGetCurrentContext":
                        return EGL10.EGL_NO_CONTEXT;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "EGL stand-in";
                    default:
                        return method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
