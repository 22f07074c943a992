/*
 * Base class for a surface that frames are drawn into and read back as a texture; subclasses fill
 * the shared texture id, frame-ready flag and transform matrix.
 */
package com.cyrotro.picplaypost.compat;

import android.view.Surface;

public abstract class IOutputSurface {
    public int textureId;
    public boolean frameAvailable;
    /**
     * Sixteen floats, the size of a 4x4 matrix.
     */
    public float[] transformMatrix;

    public IOutputSurface(){
        textureId = 0;
        transformMatrix = new float[16];
        frameAvailable = false;
    }

    public abstract void release();
    public abstract Surface getSurface();
    public abstract void waitForFrame();
    public abstract int getTextureId();
}
