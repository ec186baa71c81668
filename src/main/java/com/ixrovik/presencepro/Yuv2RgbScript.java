/*
 * Binds the globals of a compiled RenderScript named yuv2rgb by slot number and launches its
 * conversion kernel into an RGBA output allocation. Callers set the width, the chroma strides and
 * the three plane allocations, then call runColorConversion. The setters are synchronized and
 * reuse one FieldPacker for the 32-bit values.
 */
package com.ixrovik.presencepro;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class Yuv2RgbScript extends ScriptC {
    /**
     * Shared four-byte buffer, rewound by each scalar setter before its value is packed.
     */
    private FieldPacker packer;

    private long width;
    private long uvPixelStride;
    private long uvRowStride;

    private Element elementI32;
    private Element elementU32;
    private Element elementU8_4;
    private Element elementAllocation;

    private Allocation yAllocation;
    private Allocation uAllocation;
    private Allocation vAllocation;

    /**
     * Looks up the raw resource named yuv2rgb in the app's package; getIdentifier returns 0 when
     * no such resource exists.
     */
    public Yuv2RgbScript(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs
                .getApplicationContext()
                .getResources()
                .getIdentifier("yuv2rgb", "raw",
                        rs.getApplicationContext().getPackageName()));
    }

    public Yuv2RgbScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

        this.elementI32 = Element.I32(rs);
        this.elementU32 = Element.U32(rs);
        this.elementAllocation = Element.ALLOCATION(rs);
        this.elementU8_4 = Element.U8_4(rs);
    }

    public synchronized void setWidth(long v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }

        // addU32 packs the value as an unsigned 32-bit integer, which fills the four-byte packer.
        packer.addU32(v);
        // Slot 2 must match the width global's position in the compiled script; slots 3 to 7 hold
        // the strides and the planes.
        setVar(2, packer);
        width = v;
    }

    public synchronized void setUvPixelStride(long v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }

        packer.addU32(v);
        setVar(3, packer);
        uvPixelStride = v;
    }

    public synchronized void setUvRowStride(long v) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }

        packer.addU32(v);
        setVar(4, packer);
        uvRowStride = v;
    }

    public synchronized void setYAllocation(Allocation v) {
        // The Y, U and V planes are bound to slots 5, 6 and 7, and the kernel reads them through
        // these globals instead of taking them as input.
        setVar(5, v);
        yAllocation = v;
    }

    public synchronized void setUAllocation(Allocation v) {
        setVar(6, v);
        uAllocation = v;
    }

    public synchronized void setVAllocation(Allocation v) {
        setVar(7, v);
        vAllocation = v;
    }

    public void runColorConversion(Allocation aout, Script.LaunchOptions sc) {
        // The output must have four unsigned bytes per element, such as one RGBA pixel; anything
        // else throws before the launch.
        if (!aout.getType().getElement().isCompatible(elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Kernel slot 1 runs with no input allocation and iterates over aout, limited by the
        // launch options when they are given.
        forEach(1, (Allocation) null, aout, null, sc);
    }
}
