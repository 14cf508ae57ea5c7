package fr.elriro.photohealer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;

import java.util.Arrays;

/**
 * The area that an outline closes on a bitmap, in a box that holds it with a border of BORDER
 * pixels: the band around the outline that matching compares, and whose edge healing blends with.
 */
public class Region {
    static final int OUTSIDE = 0, INSIDE = 1, BAND = 2;
    static final int BORDER = 2;
    private final int mLeft, mTop, mWidth, mHeight;
    private final int[] mMask;
    private int mDx, mDy;
    private int[] mReplaced;

    /**
     * @param outline x,y pairs in bitmap pixels; the outline is closed from the last to the first
     * @throws IllegalArgumentException when there is no outline, or its box does not lie inside the bitmap
     */
    Region(float[] outline, Bitmap bitmap) {
        final int count = outline.length / 2;
        if (count == 0)
            throw new IllegalArgumentException("No outline");
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int k = 0; k < count; k++) {
            minX = Math.min(minX, outline[2 * k]);
            maxX = Math.max(maxX, outline[2 * k]);
            minY = Math.min(minY, outline[2 * k + 1]);
            maxY = Math.max(maxY, outline[2 * k + 1]);
        }
        mLeft = (int) Math.floor(minX) - BORDER;
        mTop = (int) Math.floor(minY) - BORDER;
        mWidth = (int) Math.ceil(maxX) + BORDER + 1 - mLeft;
        mHeight = (int) Math.ceil(maxY) + BORDER + 1 - mTop;
        if (mLeft < 0 || mTop < 0 || mLeft + mWidth > bitmap.getWidth() || mTop + mHeight > bitmap.getHeight())
            throw new IllegalArgumentException("Outline too close to the edge");

        // A pixel is inside when its centre is: even-odd rule along each row.
        mMask = new int[mWidth * mHeight];
        final float[] crossings = new float[count];
        for (int j = 0; j < mHeight; j++) {
            final float yc = mTop + j + 0.5f;
            int n = 0;
            for (int k = 0; k < count; k++) {
                final int next = (k + 1) % count;
                final float x1 = outline[2 * k], y1 = outline[2 * k + 1];
                final float x2 = outline[2 * next], y2 = outline[2 * next + 1];
                if ((y1 <= yc) != (y2 <= yc))
                    crossings[n++] = x1 + (yc - y1) * (x2 - x1) / (y2 - y1);
            }
            Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2)
                for (int i = (int) Math.ceil(crossings[k] - 0.5f) - mLeft; mLeft + i + 0.5f < crossings[k + 1]; i++)
                    mMask[j * mWidth + i] = INSIDE;
        }
        for (int p = 0; p < mMask.length; p++) {
            if (mMask[p] != INSIDE)
                continue;
            for (int dy = -BORDER; dy <= BORDER; dy++)
                for (int dx = -BORDER; dx <= BORDER; dx++) {
                    final int q = p + dy * mWidth + dx;
                    if (mMask[q] == OUTSIDE)
                        mMask[q] = BAND;
                }
        }
    }

    /**
     * Finds in the image the source box whose band best matches this region's, away from this region.
     *
     * @return a marker of the source box, in bitmap pixels
     */
    public Drawable findMatch(ScriptC_find_region script, RenderScript rs, Bitmap image) {
        final int w = image.getWidth(), h = image.getHeight();
        final int[] band = new int[mMask.length];
        int bandSize = 0;
        for (int p = 0; p < mMask.length; p++)
            if (mMask[p] == BAND)
                band[bandSize++] = p;
        final Allocation bandAllocation = Allocation.createSized(rs, Element.I32(rs), bandSize);
        bandAllocation.copyFrom(Arrays.copyOf(band, bandSize));
        final int columns = w - mWidth + 1;
        final int[] costs = new int[columns * (h - mHeight + 1)];
        final Allocation costAllocation = Allocation.createSized(rs, Element.I32(rs), costs.length);

        script.set_image(Allocation.createFromBitmap(rs, image));
        script.set_imageWidth(w);
        script.set_imageHeight(h);
        script.set_band(bandAllocation);
        script.set_bandSize(bandSize);
        script.set_left(mLeft);
        script.set_top(mTop);
        script.set_width(mWidth);
        script.set_height(mHeight);
        script.forEach_cost(costAllocation);
        costAllocation.copyTo(costs);

        int best = -1;
        for (int i = 0; i < costs.length; i++)
            if (costs[i] != Integer.MAX_VALUE && (best < 0 || costs[i] < costs[best]))
                best = i;
        // With no place away from the region, the region is its own source and healing keeps it.
        mDx = best < 0 ? 0 : best % columns - mLeft;
        mDy = best < 0 ? 0 : best / columns - mTop;

        final GradientDrawable marker = new GradientDrawable();
        marker.setStroke(2, Color.GREEN);
        marker.setBounds(mLeft + mDx, mTop + mDy, mLeft + mDx + mWidth, mTop + mDy + mHeight);
        return marker;
    }

    /** Heals the region of out from in, at the offset findMatch found, and keeps the pixels it replaces. */
    public void heal(ScriptC_healing script, RenderScript rs, Bitmap in, Bitmap out) {
        final Allocation maskAllocation = Allocation.createSized(rs, Element.I32(rs), mMask.length);
        maskAllocation.copyFrom(mMask);
        final Allocation healed = Allocation.createSized(rs, Element.I32(rs), mMask.length);

        script.set_image(Allocation.createFromBitmap(rs, in));
        script.set_imageWidth(in.getWidth());
        script.set_imageHeight(in.getHeight());
        script.set_mask(maskAllocation);
        script.set_left(mLeft);
        script.set_top(mTop);
        script.set_width(mWidth);
        script.set_height(mHeight);
        script.set_dx(mDx);
        script.set_dy(mDy);
        script.forEach_heal(healed);

        final int[] pixels = new int[mMask.length];
        healed.copyTo(pixels);
        mReplaced = new int[mMask.length];
        out.getPixels(mReplaced, 0, mWidth, mLeft, mTop, mWidth, mHeight);
        out.setPixels(pixels, 0, mWidth, mLeft, mTop, mWidth, mHeight);
    }

    /** Puts back the pixels that the last heal replaced. */
    public void undo(Bitmap bitmap) {
        if (mReplaced != null)
            bitmap.setPixels(mReplaced, 0, mWidth, mLeft, mTop, mWidth, mHeight);
    }
}
