package fr.elriro.photohealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    private final RenderScript mRs = RenderScript.create(RuntimeEnvironment.getApplication());

    /** A circle of radius r round (cx, cy), closed. */
    static float[] circle(float cx, float cy, float r) {
        float[] p = new float[48];
        for (int k = 0; k < 24; k++) {
            p[2 * k] = cx + r * (float) Math.cos(Math.PI * k / 12);
            p[2 * k + 1] = cy + r * (float) Math.sin(Math.PI * k / 12);
        }
        return p;
    }

    @Test
    public void matchNeverOverlapsTheOutlinedArea() {
        // Every place matches a plain picture equally well, the first ones overlapping the outline.
        Bitmap plain = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        Rect source = new Region(circle(12, 12, 5), plain)
                .findMatch(new ScriptC_find_region(mRs), mRs, plain).getBounds();
        // The box of the outline spans 5..19 with its border, 7..17 without.
        assertTrue(Math.abs(source.left - 5) > 10 || Math.abs(source.top - 5) > 10);
    }

    @Test
    public void healBlendsTheSourceWithTheSurroundings() {
        // A smooth shading, which no other place repeats, with a white spot.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                picture.setPixel(x, y, Math.hypot(x - 20, y - 20) <= 2 ? Color.WHITE : Color.rgb((x * x + y * y) / 13, 60, 60));
        Region region = new Region(circle(20, 20, 5), picture);
        region.findMatch(new ScriptC_find_region(mRs), mRs, picture);
        region.heal(new ScriptC_healing(mRs), mRs, picture, picture);
        for (int y = 15; y <= 25; y++)
            for (int x = 15; x <= 25; x++) {
                assertEquals((x * x + y * y) / 13f, Color.red(picture.getPixel(x, y)), 2f);
                assertEquals(60, Color.green(picture.getPixel(x, y)));
            }
    }
}
