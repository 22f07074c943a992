/*
 * Wraps a compiled RenderScript script for NV12 scaling. The constructors load its bitcode, and
 * four setters bind allocations to script globals 0 to 3. setConfig passes eight integers to
 * invokable 0, and runKernel1 to runKernel4 launch forEach kernels 1 to 4 on a U8 output
 * allocation. The class holds only the bound allocations and a U8 element used for type checks.
 */
package com.cyrotro.picplaypost.RenderScript;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_NV12Scaler extends ScriptC {
    private Allocation allocationSlot0;
    private Allocation allocationSlot1;
    private Allocation allocationSlot2;
    private Allocation allocationSlot3;
    private Element u8Element;

    public ScriptC_NV12Scaler(RenderScript rsVar) {
        // Looks up the raw resource nv12scaler in the application package. getIdentifier returns 0
        // when no such resource exists, and that 0 is passed on to the ScriptC constructor.
        this(rsVar, rsVar.getApplicationContext().getResources(), rsVar.getApplicationContext().getResources().getIdentifier("nv12scaler", "raw", rsVar.getApplicationContext().getPackageName()));
    }

    public ScriptC_NV12Scaler(RenderScript rsVar, Resources resources, int i) {
        super(rsVar, resources, i);
        // Created once so every runKernel call can check its output element without building a new
        // Element.
        this.u8Element = Element.U8(rsVar);
    }

    /**
     * Keeps a Java reference and binds the allocation to script global slot 0, and null unbinds
     * the slot. The other three setters do the same for slots 1 to 3.
     */
    public void setAllocationSlot0(Allocation allocation) {
        this.allocationSlot0 = allocation;
        if (allocation == null) {
            bindAllocation(null, 0);
        } else {
            bindAllocation(allocation, 0);
        }
    }

    public void setAllocationSlot1(Allocation allocation) {
        this.allocationSlot1 = allocation;
        if (allocation == null) {
            bindAllocation(null, 1);
        } else {
            bindAllocation(allocation, 1);
        }
    }

    public void setAllocationSlot2(Allocation allocation) {
        this.allocationSlot2 = allocation;
        if (allocation == null) {
            bindAllocation(null, 2);
        } else {
            bindAllocation(allocation, 2);
        }
    }

    public void setAllocationSlot3(Allocation allocation) {
        this.allocationSlot3 = allocation;
        if (allocation == null) {
            bindAllocation(null, 3);
        } else {
            bindAllocation(allocation, 3);
        }
    }

    /**
     * Launches kernel slot 1 with the allocation as output only, with no input and no user data. A
     * non-U8 element throws RSRuntimeException before any launch. runKernel2 to runKernel4 repeat
     * this for slots 2 to 4.
     */
    public void runKernel1(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.u8Element)) {
            forEach(1, (Allocation) null, allocation, (FieldPacker) null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8!");
    }

    public void runKernel2(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.u8Element)) {
            forEach(2, (Allocation) null, allocation, (FieldPacker) null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8!");
    }

    public void runKernel3(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.u8Element)) {
            forEach(3, (Allocation) null, allocation, (FieldPacker) null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8!");
    }

    public void runKernel4(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.u8Element)) {
            forEach(4, (Allocation) null, allocation, (FieldPacker) null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8!");
    }

    public void setConfig(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // 32 bytes holds exactly the eight 4-byte ints added below, in argument order, matching
        // the parameters of invokable 0.
        FieldPacker fieldPacker = new FieldPacker(32);
        fieldPacker.addI32(i);
        fieldPacker.addI32(i2);
        fieldPacker.addI32(i3);
        fieldPacker.addI32(i4);
        fieldPacker.addI32(i5);
        fieldPacker.addI32(i6);
        fieldPacker.addI32(i7);
        fieldPacker.addI32(i8);
        invoke(0, fieldPacker);
    }
}
