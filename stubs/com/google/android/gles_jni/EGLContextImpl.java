/*
 * REPLACEMENT of Android's com.google.android.gles_jni.EGLContextImpl, which EGL10's constants
 * build: the original makes a native GL on construction, which this machine can't load. This one
 * only keeps its handle.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
