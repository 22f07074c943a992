package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a GL thread of its own, as GLSurfaceView is: the thread makes an EGL
 * window surface on the view's SurfaceTexture once it is available, tells the renderer, and then
 * draws and swaps continuously until the texture goes away. Unlike a SurfaceView, its pixels can
 * be read back with getBitmap, which the compat export captures frames with.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "GLTextureView";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * The drawing side of the view, called on its GL thread with the view's context current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        /** The surface is going away; its context is still current. */
        void onSurfaceDestroyed();
    }

    private final Object lock = new Object();
    private int clientVersion = 1;
    private Renderer renderer;
    private GLThread glThread;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean sizeChanged;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * 1 for OpenGL ES 1.x, 2 for 2.0; set before the thread starts.
     */
    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Starts the GL thread; it waits for the view's surface texture before it draws.
     */
    public void start() {
        synchronized (lock) {
            if (glThread == null) {
                glThread = new GLThread();
                glThread.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            surfaceTexture = surface;
            surfaceWidth = width;
            surfaceHeight = height;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            sizeChanged = true;
        }
    }

    /**
     * Stops the GL thread and waits for it, so the renderer is told while the texture is valid.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread;
        synchronized (lock) {
            thread = glThread;
            glThread = null;
            surfaceTexture = null;
            lock.notifyAll();
        }
        if (thread != null) {
            thread.requestExit();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private volatile boolean exitRequested;
        private EGL10 egl;
        private EGLDisplay display;
        private EGLContext context;
        private EGLSurface surface;

        GLThread() {
            super("Th_GLTextureView");
        }

        void requestExit() {
            exitRequested = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            SurfaceTexture texture;
            synchronized (lock) {
                while (surfaceTexture == null && !exitRequested) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                texture = surfaceTexture;
            }
            if (exitRequested) {
                return;
            }
            try {
                EGLConfig config = initEgl(texture);
                GL10 gl = (GL10) context.getGL();
                renderer.onSurfaceCreated(gl, config);
                while (!exitRequested) {
                    int width = 0, height = 0;
                    boolean changed;
                    synchronized (lock) {
                        changed = sizeChanged;
                        sizeChanged = false;
                        if (changed) {
                            width = surfaceWidth;
                            height = surfaceHeight;
                        }
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, width, height);
                    }
                    renderer.onDrawFrame(gl);
                    if (!egl.eglSwapBuffers(display, surface)) {
                        Log.w(TAG, "eglSwapBuffers: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
                        break;
                    }
                }
                renderer.onSurfaceDestroyed();
            } catch (RuntimeException e) {
                Log.e(TAG, "GL thread failed", e);
            } finally {
                finishEgl();
            }
        }

        private EGLConfig initEgl(SurfaceTexture texture) {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                throw new RuntimeException("unable to initialize EGL10");
            }
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, clientVersion >= 2 ? EGL_OPENGL_ES2_BIT : 1,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!egl.eglChooseConfig(display, attribList, configs, 1, numConfigs) || numConfigs[0] <= 0) {
                throw new RuntimeException("unable to find an RGBA8888 EGL config");
            }
            int[] contextAttribs = {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
            context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
            }
            surface = egl.eglCreateWindowSurface(display, configs[0], texture, null);
            if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
            }
            if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent: EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
            }
            return configs[0];
        }

        private void finishEgl() {
            if (egl == null || display == null || display == EGL10.EGL_NO_DISPLAY) {
                return;
            }
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                egl.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                egl.eglDestroyContext(display, context);
            }
        }
    }
}
