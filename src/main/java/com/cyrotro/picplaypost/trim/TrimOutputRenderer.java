package com.cyrotro.picplaypost.trim;

import android.opengl.Matrix;

import com.cyrotro.picplaypost.compat.OutputSurfaceCompat;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;

/**
 * Draws the latest decoded frame onto the encoder surface, which must be current. The frame
 * fills the trim size; the source rotation comes with the SurfaceTexture transform.
 */
public class TrimOutputRenderer {
    public OutputSurfaceCompat outputSurface;
    /**
     * Part of the decoded height that holds picture: source height over decoder output height.
     * A 1080 source decoded into 1088 rows gives about 0.993, and the padding rows are cut off.
     */
    public float scale = 1.0f;

    private TrimTextureRender textureRender;
    private ImportVideoInfo videoInfo;
    private final float[] stMatrix = new float[16];
    private final float[] cropMatrix = new float[16];
    private final float[] texMatrix = new float[16];

    public TrimOutputRenderer(TrimTextureRender textureRender, ImportVideoInfo videoInfo) {
        this.textureRender = textureRender;
        this.videoInfo = videoInfo;
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Builds the GL program in the current (encoder) context.
     */
    public void setup() {
        textureRender.createProgram();
    }

    /**
     * Draws the current frame over the whole trim-sized viewport.
     */
    public void drawFrame() {
        if (outputSurface != null) {
            System.arraycopy(outputSurface.transformMatrix, 0, stMatrix, 0, stMatrix.length);
        }
        // Keep the top `scale` of the texture: v -> scale * v + (1 - scale)
        Matrix.setIdentityM(cropMatrix, 0);
        Matrix.translateM(cropMatrix, 0, 0f, 1.0f - scale, 0f);
        Matrix.scaleM(cropMatrix, 0, 1.0f, scale, 1.0f);
        Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, cropMatrix, 0);
        textureRender.drawFrame(texMatrix);
    }
}
