package fr.elriro.photohealer;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * The healing script: fills the inside of the outline with the source pixels at offset (dx, dy),
 * plus the difference between destination and source along the outline's border spread smoothly
 * over the inside (a membrane solved by over-relaxation), so that no seam shows.
 */
public class ScriptC_healing extends ScriptC {
    private static final float OMEGA = 1.9f, TOLERANCE = 0.05f;
    private static final int MAX_ITERATIONS = 10000;
    private Allocation mImage, mMask;
    private int mImageWidth, mImageHeight, mLeft, mTop, mWidth, mHeight, mDx, mDy;

    public ScriptC_healing(RenderScript rs) {
        super(rs);
    }

    /** Packed ARGB pixels of the image, row by row. */
    public void set_image(Allocation v) {
        mImage = v;
    }

    public void set_imageWidth(int v) {
        mImageWidth = v;
    }

    public void set_imageHeight(int v) {
        mImageHeight = v;
    }

    /** Over the destination box, row by row: Region.INSIDE for the pixels to heal. */
    public void set_mask(Allocation v) {
        mMask = v;
    }

    /** The destination box in the image; no pixel on its edge is inside. */
    public void set_left(int v) {
        mLeft = v;
    }

    public void set_top(int v) {
        mTop = v;
    }

    public void set_width(int v) {
        mWidth = v;
    }

    public void set_height(int v) {
        mHeight = v;
    }

    /** Offset from the destination box to the source box. */
    public void set_dx(int v) {
        mDx = v;
    }

    public void set_dy(int v) {
        mDy = v;
    }

    /** Writes the healed destination box into out, row by row; pixels outside the outline are the image's. */
    public void forEach_heal(Allocation out) {
        final int n = mWidth * mHeight;
        final int[] image = new int[mImageWidth * mImageHeight];
        final int[] mask = new int[n];
        final int[] src = new int[n];
        final int[] result = new int[n];
        final float[][] diff = new float[3][n];
        mImage.copyTo(image);
        mMask.copyTo(mask);
        for (int i = 0; i < n; i++) {
            final int x = mLeft + i % mWidth, y = mTop + i / mWidth;
            result[i] = image[y * mImageWidth + x];
            src[i] = image[(y + mDy) * mImageWidth + x + mDx];
            if (mask[i] != Region.INSIDE)
                for (int c = 0; c < 3; c++)
                    diff[c][i] = channel(result[i], c) - channel(src[i], c);
        }
        float change = Float.MAX_VALUE;
        for (int it = 0; it < MAX_ITERATIONS && change > TOLERANCE; it++) {
            change = 0;
            for (int i = 0; i < n; i++) {
                if (mask[i] != Region.INSIDE)
                    continue;
                for (float[] d : diff) {
                    final float step = OMEGA * ((d[i - 1] + d[i + 1] + d[i - mWidth] + d[i + mWidth]) / 4 - d[i]);
                    d[i] += step;
                    change = Math.max(change, Math.abs(step));
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (mask[i] != Region.INSIDE)
                continue;
            int pixel = result[i] & 0xff000000;
            for (int c = 0; c < 3; c++)
                pixel |= Math.max(0, Math.min(255, Math.round(channel(src[i], c) + diff[c][i]))) << (16 - 8 * c);
            result[i] = pixel;
        }
        out.copyFrom(result);
    }

    private static int channel(int pixel, int c) {
        return (pixel >> (16 - 8 * c)) & 0xff;
    }
}
