package com.cyrotro.picplaypost.rendering;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.cyrotro.picplaypost.compat.IOutputSurface;
import com.cyrotro.picplaypost.trim.TrimTextureRender;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Surface a clip decoder renders into while the collage plays on screen (the GLSurfaceView of the
 * preview, or the compat GLTextureView). It is created on the view's GL thread, whose context is
 * current. Frames land in a SurfaceTexture bound to an external texture; {@link #waitForFrame()}
 * latches each one and leaves its transform in {@link #transformMatrix}.
 *
 * On screen, the texture lives in the view's context and frames are latched on the GL thread.
 * Offscreen, it lives in a small pbuffer context shared with the view's, which is made current
 * only for the duration of a call, so frames can be latched from any thread.
 */
public class OutputSurface extends IOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String logTag = OutputSurface.class.getSimpleName();
    // Long enough for a slow decoder, short enough not to stall playback
    private static final int FRAME_TIMEOUT_MS = 2500;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final boolean offscreen;
    private final Object frameSyncObject = new Object();
    private TrimTextureRender textureRender;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private EGL10 egl;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    // EGL binding of the calling thread, saved while the offscreen context is current
    private EGLContext savedContext;
    private EGLSurface savedDrawSurface;
    private EGLSurface savedReadSurface;

    /**
     * @param width         source video width
     * @param height        source video height
     * @param sharedContext the view's context, current on the calling thread
     * @param offscreen     true to keep the texture in a pbuffer context of its own
     */
    public OutputSurface(int width, int height, EGLContext sharedContext, boolean offscreen) {
        this.offscreen = offscreen;
        if (offscreen) {
            eglSetup(Math.max(width, 1), Math.max(height, 1), sharedContext);
            pushCurrent();
        }
        try {
            textureRender = new TrimTextureRender();
            textureId = textureRender.createTexture();
            Log.d(logTag, "textureID=" + textureId);
            surfaceTexture = new SurfaceTexture(textureId);
        } finally {
            if (offscreen) {
                popCurrent();
            }
        }
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    private void eglSetup(int width, int height, EGLContext sharedContext) {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(eglDisplay, new int[2])) {
            throw new RuntimeException("unable to initialize EGL10");
        }
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(eglDisplay, attribList, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find RGB888+pbuffer EGL config");
        }
        int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        eglContext = egl.eglCreateContext(eglDisplay, configs[0],
                sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        int[] surfaceAttribs = {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    /**
     * Saves the calling thread's EGL binding and makes the offscreen context current.
     */
    private void pushCurrent() {
        savedContext = egl.eglGetCurrentContext();
        savedDrawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        savedReadSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Restores the binding saved by {@link #pushCurrent()}, or unbinds the offscreen context.
     */
    private void popCurrent() {
        if (savedContext != null && savedContext != EGL10.EGL_NO_CONTEXT) {
            egl.eglMakeCurrent(eglDisplay, savedDrawSurface, savedReadSurface, savedContext);
        } else {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        savedContext = null;
        savedDrawSurface = null;
        savedReadSurface = null;
    }

    /**
     * The Surface to pass to MediaCodec.configure.
     */
    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    /**
     * Waits for the decoder's next frame, latches it into the texture and takes its transform. On
     * screen this must run on the view's GL thread.
     * @throws RuntimeException if no frame arrives within the timeout
     */
    @Override
    public void waitForFrame() {
        synchronized (frameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameSyncObject.wait(remaining);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            frameAvailable = false;
        }

        if (offscreen) {
            pushCurrent();
        }
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        } finally {
            if (offscreen) {
                popCurrent();
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameSyncObject) {
            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
    }

    /**
     * Releases the surface and the SurfaceTexture, and offscreen also the texture and the pbuffer
     * context. On screen the texture goes with the view's context.
     */
    @Override
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (offscreen && eglDisplay != EGL10.EGL_NO_DISPLAY) {
            pushCurrent();
            try {
                releaseTexture();
            } finally {
                popCurrent();
            }
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglDisplay = EGL10.EGL_NO_DISPLAY;
            eglContext = EGL10.EGL_NO_CONTEXT;
            eglSurface = EGL10.EGL_NO_SURFACE;
        } else {
            releaseTexture();
        }
        textureRender = null;
    }

    private void releaseTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (offscreen && textureRender != null) {
            textureRender.release();
        }
    }
}
