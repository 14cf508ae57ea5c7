// Stand-in for the RenderScript support library (see RenderScript.java): memory that scripts read and
// write, held here as 32-bit ints (a bitmap's packed ARGB pixels, row by row).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    private final int[] mData;

    private Allocation(int count) {
        mData = new int[count];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(b.getWidth() * b.getHeight());
        b.getPixels(a.mData, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(count);
    }

    public void copyFrom(int[] d) {
        System.arraycopy(d, 0, mData, 0, mData.length);
    }

    public void copyTo(int[] d) {
        System.arraycopy(mData, 0, d, 0, mData.length);
    }
}
