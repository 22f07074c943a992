/*
 * Wraps the external OES texture that a decoder's SurfaceTexture fills and draws it as a
 * full-viewport quad. createTexture and createProgram each need a current context. They may run in
 * different contexts, provided those contexts share objects. Both must run before drawFrame, which
 * binds the stored textureId and uses the stored program. drawFrame maps each texture coordinate
 * through a caller-supplied 4x4 matrix, so cropping and rotation are decided by the caller.
 * release deletes whatever the instance still holds, in the context that is current when it is
 * called.
 */
package com.cyrotro.picplaypost.trim;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external OES texture the decoder renders into as a full-viewport quad.
 * The texture is created by {@link com.cyrotro.picplaypost.compat.OutputSurfaceCompat} in its own
 * (shared) context; the program
 * is built by {@link TrimOutputRenderer#setup()} in the encoder's context, where drawing happens.
 */
public class TrimTextureRender {
    private static final String logTag = TrimTextureRender.class.getSimpleName();
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats (X, Y, Z, U, V), so the stride is 20 bytes. The two offsets below
     * count floats, not bytes, because drawFrame uses them as FloatBuffer positions.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int VERTICES_DATA_UV_OFFSET = 3;

    // X, Y, Z, U, V
    private final float[] verticesData = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    /**
     * The position passes through unchanged. The UV pair arrives as a vec4 whose missing z and w
     * default to 0 and 1, so the translation column of uSTMatrix takes effect before xy is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Sampling a GL_TEXTURE_EXTERNAL_OES texture needs this extension directive and a
     * samplerExternalOES uniform, not sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private FloatBuffer vertices;
    private int program;
    /**
     * Not a positive id, so the textureId > 0 test in release skips deletion until createTexture
     * has run; release restores this value afterwards.
     */
    private int textureId = -12345;
    private int uSTMatrixHandle;
    private int aPositionHandle;
    private int aTextureHandle;

    public TrimTextureRender() {
        // GL reads client-side vertex arrays from native memory, hence a direct buffer in native
        // byte order. position(0) rewinds after put so reads start at the first vertex.
        vertices = ByteBuffer.allocateDirect(verticesData.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(verticesData).position(0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Creates the external texture the SurfaceTexture is bound to. Needs a current context.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture textureId");
        // Linear filtering with no mipmaps; clamping keeps samples at the frame's edge from
        // wrapping to the opposite side.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        return textureId;
    }

    /**
     * Builds the shader program in the current context.
     */
    void createProgram() {
        // The helper returns 0 on any compile, create or link failure after logging the reason, so
        // a bad shader surfaces here as an exception.
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }
        // A location is negative when the name is absent from the linked program, for example if a
        // shader stops using it; checkLocation turns that into an exception.
        aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        checkLocation(aPositionHandle, "aPosition");
        aTextureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        checkLocation(aTextureHandle, "aTextureCoord");
        uSTMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        checkLocation(uSTMatrixHandle, "uSTMatrix");
    }

    /**
     * Draws the texture over the whole viewport.
     * @param texMatrix texture coordinate transform (SurfaceTexture matrix, plus any crop)
     */
    void drawFrame(float[] texMatrix) {
        // Catches an error left by earlier GL calls, so it is not blamed on this draw.
        checkGlError("onDrawFrame start");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        // sTexture is never set, so it keeps the default value 0, which is unit 0 activated here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // The buffer position sets where each attribute pointer starts: float 0 for XYZ and float
        // 3 for UV. The 20-byte stride then steps from vertex to vertex.
        vertices.position(VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aPositionHandle);

        vertices.position(VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(aTextureHandle, 2, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aTextureHandle);

        // No transpose: the matrix is column-major, as android.opengl.Matrix and SurfaceTexture
        // produce it.
        GLES20.glUniformMatrix4fv(uSTMatrixHandle, 1, false, texMatrix, 0);
        // The four vertices run bottom-left, bottom-right, top-left, top-right, so the strip forms
        // two triangles covering clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        // Disables the arrays and unbinds the texture, so this state does not carry into other
        // drawing in the same context.
        GLES20.glDisableVertexAttribArray(aPositionHandle);
        GLES20.glDisableVertexAttribArray(aTextureHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Deletes the texture and program. Needs a current context sharing them.
     */
    public void release() {
        // Fields are reset after deletion, so a second call deletes nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    private int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed shader is deleted and 0 is returned, which stops createProgram early.
        if (compiled[0] == 0) {
            Log.e(logTag, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            return 0;
        }
        int newProgram = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (newProgram == 0) {
            Log.e(logTag, "Could not create program");
            return 0;
        }
        GLES20.glAttachShader(newProgram, vertexShader);
        GLES20.glAttachShader(newProgram, pixelShader);
        GLES20.glLinkProgram(newProgram);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(newProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted and 0 returned, while the shaders below are still
        // deleted.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(logTag, "Could not link program: " + GLES20.glGetProgramInfoLog(newProgram));
            GLES20.glDeleteProgram(newProgram);
            newProgram = 0;
        }
        // Shaders stay alive while attached to the program
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return newProgram;
    }

    /**
     * glGetError reports one error flag per call, so this throws on the first one found.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(logTag, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    private static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }
}
