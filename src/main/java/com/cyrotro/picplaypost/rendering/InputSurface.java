package com.cyrotro.picplaypost.rendering;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

/**
 * Wraps an encoder's input Surface in an EGL window surface, so frames drawn with GLES20 go to
 * the encoder: the collage's VideoEncoder and the trim encoder both draw through it. The context
 * is created here but not made current: the render thread calls {@link #makeCurrent()} itself.
 * The decoders' output surfaces share {@link #eglContext}.
 */
public class InputSurface {
    private static final String logTag = InputSurface.class.getSimpleName();
    // EGL_RECORDABLE_ANDROID, needed for a surface fed to MediaCodec
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private int width;
    private int height;

    /**
     * The viewport is left to the renderer that draws into this surface.
     *
     * @param surface the encoder input surface, from MediaCodec.createInputSurface()
     */
    public InputSurface(Surface surface) {
        this(surface, 0, 0);
    }

    /**
     * @param surface the encoder input surface, from MediaCodec.createInputSurface()
     * @param width   encoded frame width, used as the viewport
     * @param height  encoded frame height, used as the viewport
     */
    public InputSurface(Surface surface, int width, int height) {
        if (surface == null) {
            throw new NullPointerException("Surface is null");
        }
        this.surface = surface;
        this.width = width;
        this.height = height;
        eglSetup();
    }

    private void eglSetup() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // RGBA8888 with ES 2.0, recordable
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Makes the encoder surface and context current on the calling thread, with the viewport set
     * when the size was given.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
    }

    /**
     * Submits the drawn frame to the encoder.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Sets the timestamp of the next frame, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    /**
     * Destroys the EGL surface and context and releases the encoder Surface. The display is not
     * terminated, because it is the process-wide default display also used by other GL views.
     */
    public void release() {
        if (eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (EGL14.eglGetCurrentContext().equals(eglContext)) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }
        if (surface != null) {
            surface.release();
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(logTag, msg + ": EGL error: 0x" + Integer.toHexString(error));
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
