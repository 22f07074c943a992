package com.cyrotro.picplaypost.compat;

import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The collage's frame drawing for the path below API 18: the same drawing as
 * {@link OutputRenderer}, driven by {@link VideoRendererCompat} and shown in a
 * {@link GLTextureView}. With {@link #useSurfaceCallback} set, the view's new surface starts the
 * video renderer, and each of the view's frames advances its decoders before it is drawn.
 */
public class OutputRendererCompat extends OutputRenderer implements GLTextureView.Renderer {

    public VideoRendererCompat videoRenderer;

    public OutputRendererCompat(GLFrameInputInfo inputInfo) {
        super(inputInfo);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGlResources();
        if (useSurfaceCallback && videoRenderer != null) {
            videoRenderer.start(inputInfo, currentContext(), this);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (useSurfaceCallback && videoRenderer != null) {
            videoRenderer.renderFrame();
        }
        drawFrame();
    }

    @Override
    public void onSurfaceDestroyed() {
        releaseGlResources();
    }
}
