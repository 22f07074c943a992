package com.cyrotro.picplaypost.rendering;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.cyrotro.picplaypost.compat.IOutputSurface;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLOutputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one frame of the collage with GLES 2.0, in the coordinates of the frame input (output
 * pixels, origin top left): each visible cell's media, clipped to the cell, the frame bitmap with
 * its holes on top, and the watermark last. A clip's media is the latest frame its decoder
 * latched into its surface's external texture; a photo's media is its bitmap.
 *
 * It draws into whatever surface is current: the encoder's input surface when the video renderer
 * exports, or a GLSurfaceView as that view's renderer. As a view's renderer with
 * {@link #useSurfaceCallback} set, it starts {@link #videoRenderer}'s preview once the view's
 * surface exists, and advances the decoders before each drawn frame.
 */
public class OutputRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "OutputRenderer";
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int STRIDE_BYTES = 4 * FLOAT_SIZE_BYTES;

    // A unit quad around the origin, y pointing down as in the frame: x, y, u, v with v = 1 at
    // the top, as texture transforms expect.
    private static final float[] QUAD = {
            -0.5f, -0.5f, 0f, 1f,
            0.5f, -0.5f, 1f, 1f,
            -0.5f, 0.5f, 0f, 0f,
            0.5f, 0.5f, 1f, 0f,
    };

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Set by the views that show this renderer: start the preview when the view's surface is
     * created and drive the decoders from the view's frames.
     */
    public boolean useSurfaceCallback;
    public VideoRenderer videoRenderer;

    protected GLFrameInputInfo inputInfo;

    private FloatBuffer quad;
    private Program program2D;
    private Program programExt;
    private int frameTexture;
    private int watermarkTexture;
    private int[] bitmapTextures;
    private int viewportWidth;
    private int viewportHeight;
    private boolean previewStarted;

    private final float[] projection = new float[16];
    private final float[] mvp = new float[16];
    private final float[] model = new float[16];
    // Bitmaps are uploaded top row first: v = 1 at the top must read row 0.
    private final float[] bitmapTexMatrix = new float[16];

    public OutputRenderer(GLFrameInputInfo inputInfo) {
        this.inputInfo = inputInfo;
        Matrix.setIdentityM(bitmapTexMatrix, 0);
        Matrix.translateM(bitmapTexMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(bitmapTexMatrix, 0, 1f, -1f, 1f);
    }

    /**
     * Builds the programs and uploads the frame, watermark and photo bitmaps in the current
     * context. The viewport defaults to the output size until a view reports its own.
     */
    public void initGlResources() {
        quad = ByteBuffer.allocateDirect(QUAD.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        program2D = new Program(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        programExt = new Program(VERTEX_SHADER, FRAGMENT_SHADER_EXT);

        frameTexture = uploadBitmap(inputInfo.getBitmap());
        GLOutputInfo output = inputInfo.getOutput();
        watermarkTexture = output != null ? uploadBitmap(output.getWatermarkBitmap()) : 0;
        bitmapTextures = new int[inputInfo.getPlaceholderCount()];
        for (int i = 0; i < bitmapTextures.length; i++) {
            GLPlaceholderInfo placeholder = inputInfo.getPlaceholders().get(i);
            if (placeholder != null && !placeholder.isPathOnly()) {
                bitmapTextures[i] = uploadBitmap(placeholder.getBitmap());
            }
        }

        if (output != null && output.getWidth() > 0 && output.getHeight() > 0) {
            viewportWidth = output.getWidth();
            viewportHeight = output.getHeight();
        } else {
            viewportWidth = inputInfo.width;
            viewportHeight = inputInfo.height;
        }
        Matrix.orthoM(projection, 0, 0, inputInfo.width, inputInfo.height, 0, -1, 1);
    }

    /**
     * Draws the collage's current frame. Cells without a frame or bitmap yet stay black under
     * their hole.
     */
    public void drawFrame() {
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Bitmaps are uploaded premultiplied.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for (int i = 0; i < inputInfo.getPlaceholderCount(); i++) {
            GLPlaceholderInfo placeholder = inputInfo.getPlaceholders().get(i);
            if (placeholder == null || !placeholder.isVisible() || placeholder.getBounds() == null) {
                continue;
            }
            clipTo(placeholder.getBounds());
            // The media is its source size times its scale, centred on its position and turned
            // by its rotation.
            PointF position = placeholder.getPosition();
            float width = placeholder.getWidth() * placeholder.getScale();
            float height = placeholder.getHeight() * placeholder.getScale();
            if (placeholder.isPathOnly()) {
                IOutputSurface surface = placeholder.getSurface();
                if (surface != null && placeholder.getFrameIndex() > 0) {
                    draw(programExt, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, placeholder.getFrameIndex(),
                            surface.transformMatrix, position.x, position.y, width, height, placeholder.getRotation());
                }
            } else if (bitmapTextures[i] > 0) {
                draw(program2D, GLES20.GL_TEXTURE_2D, bitmapTextures[i], bitmapTexMatrix,
                        position.x, position.y, width, height, placeholder.getRotation());
            }
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        if (frameTexture > 0) {
            draw(program2D, GLES20.GL_TEXTURE_2D, frameTexture, bitmapTexMatrix,
                    inputInfo.width / 2f, inputInfo.height / 2f, inputInfo.width, inputInfo.height, 0);
        }

        GLOutputInfo output = inputInfo.getOutput();
        if (watermarkTexture > 0 && output.getWatermarkPosition() != null
                && output.getWatermarkWidth() > 0 && output.getWatermarkHeight() > 0) {
            PointF origin = output.getWatermarkPosition();
            draw(program2D, GLES20.GL_TEXTURE_2D, watermarkTexture, bitmapTexMatrix,
                    origin.x + output.getWatermarkWidth() / 2f, origin.y + output.getWatermarkHeight() / 2f,
                    output.getWatermarkWidth(), output.getWatermarkHeight(), 0);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Deletes the programs and textures. Needs the context they were made in.
     */
    public void releaseGlResources() {
        if (program2D != null) {
            program2D.release();
            programExt.release();
            program2D = null;
            programExt = null;
        }
        int[] textures = new int[bitmapTextures != null ? bitmapTextures.length + 2 : 2];
        textures[0] = frameTexture;
        textures[1] = watermarkTexture;
        for (int i = 2; i < textures.length; i++) {
            textures[i] = bitmapTextures[i - 2];
        }
        GLES20.glDeleteTextures(textures.length, textures, 0);
        frameTexture = watermarkTexture = 0;
        bitmapTextures = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGlResources();
        if (useSurfaceCallback && videoRenderer != null && !previewStarted) {
            previewStarted = true;
            videoRenderer.startPreview(inputInfo, currentContext(), this);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (useSurfaceCallback && videoRenderer != null) {
            videoRenderer.decodeFrames();
        }
        drawFrame();
    }

    /**
     * The EGL context current on the calling thread, which the decoders' surfaces share.
     */
    protected static EGLContext currentContext() {
        return ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
    }

    /**
     * Limits drawing to a rectangle in frame coordinates, flipped and scaled to the viewport.
     */
    private void clipTo(RectF bounds) {
        float sx = viewportWidth / (float) inputInfo.width;
        float sy = viewportHeight / (float) inputInfo.height;
        int left = Math.round(bounds.left * sx);
        int bottom = Math.round(viewportHeight - bounds.bottom * sy);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(left, bottom, Math.round(bounds.right * sx) - left,
                Math.round(viewportHeight - bounds.top * sy) - bottom);
    }

    private void draw(Program program, int target, int texture, float[] texMatrix,
                      float centerX, float centerY, float width, float height, float rotation) {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, centerX, centerY, 0f);
        Matrix.rotateM(model, 0, rotation, 0f, 0f, 1f);
        Matrix.scaleM(model, 0, width, height, 1f);
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);

        GLES20.glUseProgram(program.id);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniformMatrix4fv(program.mvpHandle, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(program.texMatrixHandle, 1, false, texMatrix, 0);

        quad.position(0);
        GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(program.positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(program.textureHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(program.textureHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(program.positionHandle);
        GLES20.glDisableVertexAttribArray(program.textureHandle);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Returns 0 for a missing or recycled bitmap, so nothing is drawn for it.
     */
    private static int uploadBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * A linked program with the handles the draw call sets.
     */
    private static class Program {
        final int id;
        final int mvpHandle;
        final int texMatrixHandle;
        final int positionHandle;
        final int textureHandle;

        Program(String vertexSource, String fragmentSource) {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            id = GLES20.glCreateProgram();
            GLES20.glAttachShader(id, vertexShader);
            GLES20.glAttachShader(id, fragmentShader);
            GLES20.glLinkProgram(id);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(id));
            }
            // Shaders stay alive while attached to the program
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            mvpHandle = GLES20.glGetUniformLocation(id, "uMVPMatrix");
            texMatrixHandle = GLES20.glGetUniformLocation(id, "uTexMatrix");
            positionHandle = GLES20.glGetAttribLocation(id, "aPosition");
            textureHandle = GLES20.glGetAttribLocation(id, "aTextureCoord");
        }

        void release() {
            GLES20.glDeleteProgram(id);
        }

        private static int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }
}
