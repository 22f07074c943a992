package com.cyrotro.picplaypost.RenderScript;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

/**
 * Scales the crop rectangle of an NV12 frame to an NV12 frame of another size with
 * ScriptC_NV12Scaler.
 *
 * The whole source frame (srcWidth x srcHeight luma, then interleaved chroma of the same stride) is
 * bound to script global 0. The destination is one dstWidth x (dstHeight * 3 / 2) U8 allocation:
 * the luma kernel runs over rows 0 to dstHeight and the chroma kernel over the rows after them, so
 * one copy gives the finished NV12 frame. Scale mode 0 uses kernels 1 (luma) and 2 (chroma), any
 * other mode kernels 3 and 4.
 */
public class NV12Scale {
    final RenderScript rs;
    ScriptC_NV12Scaler script;
    Allocation srcAllocation;
    Allocation dstAllocation;
    final int srcSize;
    final int dstHeight;
    final int mode;
    final Script.LaunchOptions lumaRows;
    final Script.LaunchOptions chromaRows;

    /**
     * @param srcWidth  source row stride in bytes
     * @param srcHeight source rows per plane (slice height)
     * @param cropLeft  crop bounds inside the source, inclusive
     * @param mode      scale mode, passed through from TrimVideo.TrimParams
     */
    public NV12Scale(RenderScript rs, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int cropLeft, int cropTop, int cropRight, int cropBottom, int mode) {
        this.rs = rs;
        this.mode = mode;
        this.dstHeight = dstHeight;
        this.srcSize = (srcWidth * srcHeight * 3) / 2;
        this.script = new ScriptC_NV12Scaler(rs);
        this.srcAllocation = Allocation.createSized(rs, Element.U8(rs), this.srcSize);
        Type dstType = new Type.Builder(rs, Element.U8(rs)).setX(dstWidth).setY((dstHeight * 3) / 2).create();
        this.dstAllocation = Allocation.createTyped(rs, dstType);
        this.script.setAllocationSlot0(this.srcAllocation);
        // The argument order must match the script's invokable.
        this.script.setConfig(srcWidth, srcHeight, dstWidth, dstHeight, cropLeft, cropTop, cropRight, cropBottom);
        this.lumaRows = new Script.LaunchOptions().setY(0, dstHeight);
        this.chromaRows = new Script.LaunchOptions().setY(dstHeight, (dstHeight * 3) / 2);
    }

    /**
     * Scales src (at least srcWidth * srcHeight * 3 / 2 bytes) into dst (at least dstWidth *
     * dstHeight * 3 / 2 bytes).
     */
    public void scale(byte[] dst, byte[] src) {
        this.srcAllocation.copy1DRangeFrom(0, this.srcSize, src);
        if (this.mode == 0) {
            this.script.runKernel1(this.dstAllocation, this.lumaRows);
            this.script.runKernel2(this.dstAllocation, this.chromaRows);
        } else {
            this.script.runKernel3(this.dstAllocation, this.lumaRows);
            this.script.runKernel4(this.dstAllocation, this.chromaRows);
        }
        this.dstAllocation.copyTo(dst);
    }

    /**
     * Frees the allocations, the script and the RenderScript context, which TrimVideo creates for
     * this scaler alone. Safe to call more than once.
     */
    public void release() {
        if (this.script == null) {
            return;
        }
        this.script.setAllocationSlot0(null);
        this.srcAllocation.destroy();
        this.dstAllocation.destroy();
        this.script.destroy();
        this.script = null;
        this.rs.destroy();
    }
}
