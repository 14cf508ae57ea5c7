package fr.elriro.photohealer;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * The find_region script: for each place of a source box in the image, the cost of using it to heal
 * the destination box, that is the sum of squared colour differences over the band of pixels around
 * the outline. Places where the outlined area, inside the box's border, would overlap itself cost
 * Integer.MAX_VALUE.
 */
public class ScriptC_find_region extends ScriptC {
    private Allocation mImage, mBand;
    private int mImageWidth, mImageHeight, mBandSize, mLeft, mTop, mWidth, mHeight;

    public ScriptC_find_region(RenderScript rs) {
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

    /** Band pixels, each as its index y * width + x in the destination box. */
    public void set_band(Allocation v) {
        mBand = v;
    }

    public void set_bandSize(int v) {
        mBandSize = v;
    }

    /** The destination box in the image. */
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

    /** Element i of out is the cost of the source box at x = i % (imageWidth - width + 1), y = i / (imageWidth - width + 1). */
    public void forEach_cost(Allocation out) {
        final int[] image = new int[mImageWidth * mImageHeight];
        final int[] band = new int[mBandSize];
        mImage.copyTo(image);
        mBand.copyTo(band);
        final int columns = mImageWidth - mWidth + 1;
        final int[] costs = new int[columns * (mImageHeight - mHeight + 1)];
        for (int i = 0; i < costs.length; i++)
            costs[i] = cost(image, band, i % columns, i / columns);
        out.copyFrom(costs);
    }

    private int cost(int[] image, int[] band, int x, int y) {
        if (Math.abs(x - mLeft) < mWidth - 2 * Region.BORDER && Math.abs(y - mTop) < mHeight - 2 * Region.BORDER)
            return Integer.MAX_VALUE;
        long sum = 0;
        for (int p : band) {
            final int bx = p % mWidth, by = p / mWidth;
            final int dst = image[(mTop + by) * mImageWidth + mLeft + bx];
            final int src = image[(y + by) * mImageWidth + x + bx];
            for (int shift = 0; shift < 24; shift += 8) {
                final int d = ((dst >> shift) & 0xff) - ((src >> shift) & 0xff);
                sum += d * d;
            }
        }
        return (int) Math.min(sum, Integer.MAX_VALUE - 1);
    }
}
